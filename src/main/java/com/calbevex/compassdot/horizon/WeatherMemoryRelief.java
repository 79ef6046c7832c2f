/*
 * Frees memory held by the WebView inside any activity whose simple class name is WeatherActivity,
 * using app-wide callbacks rather than code in that activity. installOnce registers three
 * listeners on the Application. The first pauses, resumes and clears the WebView with the
 * activity's lifecycle. The second reacts to trim and low-memory signals, and finds its WebView
 * through TopActivityTracker, which the third listener fills on resume and empties on pause or
 * destroy.
 */
package com.calbevex.compassdot.horizon;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Releases WebView memory around the WeatherActivity. The WebView is never
 * rebuilt; it is paused and its cache cleared when the activity pauses or
 * stops, resumed when the activity resumes, and its cache cleared and memory
 * freed on system trim / low-memory signals while WeatherActivity is on top.
 */
public final class WeatherMemoryRelief {

    private static final String WEATHER_ACT = "WeatherActivity";

    /**
     * Volatile so that the unlocked check at the top of installOnce sees a true value set by
     * another thread.
     */
    private static volatile boolean installed = false;

    private WeatherMemoryRelief() {}

    /** Installs the callbacks once. Idempotent. */
    public static void installOnce(final Context ctx) {
        if (installed) return;
        if (ctx == null) return;
        Context app = ctx.getApplicationContext();
        // With no Application there is nowhere to register callbacks, so this returns with
        // installed still false and a later call can try again.
        if (!(app instanceof Application)) return;
        // The second check under the lock stops two racing callers from both passing. The flag is
        // set before registering, so a registration that throws below is not retried.
        synchronized (WeatherMemoryRelief.class) {
            if (installed) return;
            installed = true;
        }
        final Application application = (Application) app;

        // Pause / resume the weather WebView with its activity.
        try {
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                public void onActivityCreated(Activity a, Bundle s) {}
                public void onActivityStarted(Activity a) {}
                public void onActivitySaveInstanceState(Activity a, Bundle s) {}
                public void onActivityDestroyed(Activity a) {}

                public void onActivityResumed(Activity a) {
                    if (!isWeather(a)) return;
                    WebView wv = findWebView(a);
                    if (wv == null) return;
                    // Both calls share one try, so a throw from onResume skips resumeTimers.
                    // resumeTimers and pauseTimers act on every WebView in the process, not just
                    // this one.
                    try { wv.onResume(); wv.resumeTimers(); } catch (Throwable ignored) {}
                }

                public void onActivityPaused(Activity a) {
                    if (!isWeather(a)) return;
                    WebView wv = findWebView(a);
                    if (wv == null) return;
                    // Each step has its own try, so a failure in one still lets the later cleanup
                    // run. clearCache(false) drops only the in-memory cache and keeps disk files.
                    try { wv.onPause(); }          catch (Throwable ignored) {}
                    try { wv.pauseTimers(); }      catch (Throwable ignored) {}
                    try { wv.clearCache(false); }  catch (Throwable ignored) {}
                    try { wv.clearMatches(); }     catch (Throwable ignored) {}
                }

                public void onActivityStopped(Activity a) {
                    if (!isWeather(a)) return;
                    WebView wv = findWebView(a);
                    if (wv == null) return;
                    try { wv.clearCache(false); }  catch (Throwable ignored) {}
                }
            });
        } catch (Throwable ignored) {}

        // System memory pressure — clear caches and free WebView memory.
        try {
            application.registerComponentCallbacks(new ComponentCallbacks2() {
                public void onTrimMemory(int level) {
                    // Levels below RUNNING_MODERATE are ignored; that level and every higher one
                    // trigger cleanup.
                    if (level < TRIM_MEMORY_RUNNING_MODERATE) return;
                    // Null unless some activity has been resumed and not yet paused or destroyed,
                    // so cleanup here only reaches a WebView whose activity is currently resumed.
                    Activity top = TopActivityTracker.current();
                    if (!isWeather(top)) return;
                    WebView wv = findWebView(top);
                    if (wv == null) return;
                    try { wv.clearCache(false); } catch (Throwable ignored) {}
                    try { wv.freeMemory(); }      catch (Throwable ignored) {}
                }
                public void onLowMemory() {
                    Activity top = TopActivityTracker.current();
                    if (!isWeather(top)) return;
                    WebView wv = findWebView(top);
                    if (wv == null) return;
                    try { wv.clearCache(false); } catch (Throwable ignored) {}
                    try { wv.freeMemory(); }      catch (Throwable ignored) {}
                }
                public void onConfigurationChanged(Configuration newConfig) {}
            });
        } catch (Throwable ignored) {}

        // Track the currently foreground activity so onTrimMemory can apply
        // the cleanup to the right WebView.
        try {
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                public void onActivityCreated(Activity a, Bundle s) {}
                public void onActivityStarted(Activity a) {}
                public void onActivitySaveInstanceState(Activity a, Bundle s) {}
                public void onActivityResumed(Activity a) { TopActivityTracker.set(a); }
                // clearIf empties the tracker only when the leaving activity is the recorded one,
                // so a late pause of an older activity does not erase a newer resumed one.
                public void onActivityPaused(Activity a) { TopActivityTracker.clearIf(a); }
                public void onActivityStopped(Activity a) {}
                public void onActivityDestroyed(Activity a) { TopActivityTracker.clearIf(a); }
            });
        } catch (Throwable ignored) {}
    }

    private static boolean isWeather(Activity a) {
        if (a == null) return false;
        // Matches the simple name only, so a class named WeatherActivity in any package qualifies,
        // while a subclass with another name does not.
        String n = a.getClass().getSimpleName();
        return n != null && n.equals(WEATHER_ACT);
    }

    static WebView findWebView(Activity a) {
        if (a == null) return null;
        try {
            View root = a.getWindow().getDecorView();
            return findWebView(root);
        } catch (Throwable t) {
            return null;
        }
    }

    private static WebView findWebView(View v) {
        // Checked before ViewGroup so that a WebView returns itself without searching its own
        // children. The search is depth-first in child order and returns the first match.
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            int n = g.getChildCount();
            for (int i = 0; i < n; i++) {
                WebView w = findWebView(g.getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    static final class TopActivityTracker {
        /**
         * Holds a strong reference to the resumed activity until clearIf drops it.
         */
        private static volatile Activity cur = null;
        static void set(Activity a) { cur = a; }
        static void clearIf(Activity a) { if (cur == a) cur = null; }
        static Activity current() { return cur; }
        private TopActivityTracker() {}
    }
}
