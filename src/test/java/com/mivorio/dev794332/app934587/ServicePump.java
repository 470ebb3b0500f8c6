/*
 * Acts as the device for Robolectric tests. It holds one real instance per service class, created
 * on first use, and run repeats one pass until no started intent remains. Each pass idles every
 * IntentService's worker looper, then the main looper, then delivers the next started intent
 * through onStartCommand, unless that intent came from a bind. A static reference to the latest
 * pump lets BindingShadow send bindService calls to the same instances and record bound intents.
 * The constructor resets shared singletons, so each pump starts with no old receivers or cache
 * entries. Static helpers serve the assets over HTTP and find list rows and their context menus.
 */
package com.mivorio.dev794332.app934587;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.support.v7.widget.RecyclerView;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the device's part that Robolectric leaves out: each service intent the app starts or binds
 * goes to one real instance of its service class, IntentService work and AsyncTasks run, and the
 * main looper delivers, until nothing is pending. Binding needs the shadow below in @Config.
 */
final class ServicePump {
    /**
     * The most recently constructed pump. Before any pump exists, BindingShadow falls back to
     * Robolectric's default binding.
     */
    private static ServicePump current;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so each class has a single instance. The map keeps creation order,
     * which is the order run idles the worker loopers.
     */
    final Map<String, Service> services = new LinkedHashMap<>();
    /** Robolectric also lists a bound intent as started; those are not starts. */
    private final Set<Intent> bound = new HashSet<>();
    /**
     * Incremented before each delivery, so the first start gets id 1.
     */
    private int startId;

    ServicePump() {
        current = this;
        // A fresh device: the singletons would keep the receivers and cache entries of earlier tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        AudioCacheService.putCacheMap(AudioCacheService.SECTION_CACHE_FILE, null);
        // AsyncTask background work runs inline on the thread that executes it, so it finishes
        // within run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        // The key is the class name of cls, so the stored instance is a cls.
        return (T) service(new Intent(app, cls));
    }

    Service service(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (!services.containsKey(name)) {
            try {
                // The first intent for a class becomes its create intent. Only create runs here,
                // and onStartCommand is left to run.
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get());
            } catch (ClassNotFoundException e) {
                // A component that names an unknown class fails the test.
                throw new AssertionError(e);
            }
        }
        return services.get(name);
    }

    void run() {
        Intent intent;
        do {
            // Iterates over a copy, since idling can bind or start another service and add it to
            // the map mid-loop.
            for (Service s : services.values().toArray(new Service[0])) {
                if (s instanceof IntentService) {
                    // Idling the private worker looper runs each queued onHandleIntent.
                    shadowOf((Looper) ReflectionHelpers.getField(s, "mServiceLooper")).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            // Takes one started intent per pass. A bound intent is discarded from the set instead
            // of being started.
            if (intent != null && !bound.remove(intent)) {
                service(intent).onStartCommand(intent, 0, ++startId);
            }
        } while (intent != null);
    }

    /** Serves src/main/assets at 127.0.0.1:8734, where a section's "playlist" entry points. */
    static HttpServer serveAssets() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8734), 0);
        server.createContext("/", exchange -> {
            byte[] body = Files.readAllBytes(Paths.get("src/main/assets" + exchange.getRequestURI().getPath()));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** The list's row at position, scrolled into view. */
    static View row(RecyclerView list, int position) {
        // Scrolls first, because RecyclerView has a view holder only for rows that are laid out.
        // Idling performs that layout.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a list row; its context menu as "group title" entries. */
    static List<String> contextMenu(View row) {
        row.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The context menu is assumed to be the latest dialog shown.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) menu.getAdapter().getItem(i);
            // Each entry is the group id, a space and the title.
            entries.add(item.getGroupId() + " " + item.getTitle());
        }
        return entries;
    }

    /** Long-presses a list row and picks its context entry of the group; returns the entries. */
    static List<String> pick(View row, int group) {
        List<String> entries = contextMenu(row);
        for (int i = 0; i < entries.size(); i++) {
            // The trailing space keeps group 1 from matching an entry of group 12.
            if (entries.get(i).startsWith(group + " ")) {
                shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(i);
                return entries;
            }
        }
        // The message lists every entry, to show what the menu actually held.
        throw new AssertionError("no group " + group + " in " + entries);
    }

    /** Connects a bindService call to the binder of the real service. */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class BindingShadow extends ShadowContextImpl {
        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            // Only explicit intents are routed while a pump exists. Any other intent takes the
            // default path.
            if (current != null && intent.getComponent() != null) {
                Service service = current.service(intent);
                // Recorded so that run does not also treat this intent as a start.
                current.bound.add(intent);
                // Registers the real service's binder, so the default bindService below hands it
                // to the connection.
                shadowOf(current.app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
            }
            return super.bindService(intent, connection, flags);
        }
    }
}
