package com.mivorio.dev794332.app934587;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: launches a section screen from its launcher entry (-Dsection=..., by
 * default Audio526423) with the services pumped, prints the window's visible texts and writes
 * target/start.png. Run: mvn -B test -Dtest=StartExample [-Dsection=Audio526423]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ServicePump.BindingShadow.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        String section = System.getProperty("section", "Audio526423");
        HttpServer server = ServicePump.serveAssets();
        try {
            ServicePump pump = new ServicePump();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pump.app.getPackageName());
            Intent launch = null;
            for (ResolveInfo info : pump.app.getPackageManager().queryIntentActivities(launcher, 0)) {
                if (info.activityInfo.name.endsWith("." + section)) {
                    launch = new Intent(launcher).setClassName(pump.app, info.activityInfo.name);
                }
            }
            if (launch == null) {
                throw new AssertionError("No launcher entry for " + section);
            }
            Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                    .setup().get();
            pump.run();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot target/start.png " + root.getWidth() + "x" + root.getHeight());
        } finally {
            server.stop(0);
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
