/*
 * Fixes the order of setup for subclasses: the layout hook runs in onCreate, the toolbar color in
 * onPostCreate, and one deferred callback after the first resume. Up navigation finds its target
 * by asking the package manager about each listed parent class name in turn and building an
 * explicit Intent for the first one declared. ParentChecker exposes the same lookup as a boolean.
 */
package com.mivorio.dev794332.app934587;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the section screens. onCreate calls the no-arg setContentView() hook, then shows Up
 * only when one of the parent screens named by getParentClassNamesArray() is declared in this app.
 * After the screen's own onCreate has run, onToolbarSwatchReady gets the toolbar color (the
 * theme's colorPrimary) and -1 for the accent, since no swatch supplies one. Once the screen is
 * resumed for the first time, onDelayedAdLoad runs.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /**
     * Guards the post so onDelayedAdLoad runs once per activity instance rather than on every
     * resume. A recreated activity starts again with false.
     */
    private boolean delayedAdLoadPosted;

    /**
     * Decides on its own whether Up is shown in onCreate. ParentChecker gives the answer that
     * matches getSupportParentActivityIntent.
     */
    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    /** toolbarColor or accentColor is -1 when there is none. */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int accentColor);

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (isToolbarEnabled() && actionBar != null) {
            // When the toolbar is disabled or there is no action bar, the home button is left as
            // the theme sets it.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called here, not in onCreate, so the screen has inflated its controls first.
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), -1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!delayedAdLoadPosted) {
            delayedAdLoadPosted = true;
            // Posting to the decor view runs the call in a later main-thread message rather than
            // inside onResume. If the view is not yet attached, View queues the runnable until it
            // is.
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    onDelayedAdLoad();
                }
            });
        }
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        String parent = findParent(this);
        // setClassName with this as the context targets this app's package. With no declared
        // parent, it falls back to AppCompat's default, which reads the parent declared in the
        // manifest.
        return parent != null ? new Intent().setClassName(this, parent) : super.getSupportParentActivityIntent();
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Ends a screen's onCreateOptionsMenu, after the screen has inflated its own menu. The base
     * adds no items of its own, so the flag (the screens pass false) changes nothing.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        // Delegates to the framework's onCreateOptionsMenu, whose result decides whether the menu
        // is displayed.
        return super.onCreateOptionsMenu(menu);
    }

    /** The first parent screen that is declared in this app, or null. */
    static String findParent(MivorioActivity activity) {
        // The array is walked front to back and the first declared class wins, so the preferred
        // parent belongs first. getActivityInfo throws NameNotFoundException for a class not
        // declared in the manifest, which moves the loop on, and an empty array gives null.
        for (String name : activity.getParentClassNamesArray()) {
            try {
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                return name;
            } catch (PackageManager.NameNotFoundException e) {
                // Not part of this app; try the next one.
            }
        }
        return null;
    }

    public static class ParentChecker {
        /** True when a parent screen is declared in this app. Parents are found by class name alone. */
        public boolean isReachable(MivorioActivity activity, String variant) {
            // True exactly when getSupportParentActivityIntent would build an explicit Intent
            // rather than fall back to the default.
            return findParent(activity) != null;
        }
    }
}
