/*
 * Resolves the app's display name from the manifest label: as a string resource when the label has
 * one, otherwise as the label the package manager loads.
 */
package com.mivorio.dev794332.app934587;

import android.content.Context;

/**
 * The app's name, as declared by the manifest's label.
 */
final class AppInfo {
    /** The string resource of the app's label, or 0 if the label is not a resource. */
    static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int nameId) {
        // Any id but 0 is read as a string resource; 0 falls back to the loaded label.
        return nameId != 0 ? context.getString(nameId)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
