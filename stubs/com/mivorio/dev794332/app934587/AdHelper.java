/*
 * Stand-in for the banner-ad service, which this build cannot have: it shows no ad and fetches
 * nothing. The screens call it where they would load or refresh their banner.
 */
package com.mivorio.dev794332.app934587;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdHelper {
    static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    static void refresh() {
    }
}
