/*
 * Wires listeners onto a preference fragment entirely through reflection, so the fragment is
 * handled as a plain Object. attach finds findPreference on the fragment's class chain, fetches
 * four preferences by key, and installs change or click listeners built as dynamic proxies of the
 * androidx listener interfaces. Change events post their action to the main looper, while click
 * events run theirs inline. Every failure is caught and dropped, so a missing preference only
 * leaves that listener uninstalled, while a failed lookup ends the rest of attach.
 */
package com.calbevex.compassdot.horizon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public final class OgnBroadcastPrefInit {
    private OgnBroadcastPrefInit() {}

    /** Wires the OGN broadcast and glider model preferences of the given preference fragment. */
    public static void attach(final Object frag) {
        if (frag == null) return;
        try {
            final Method findPref = findFindPref(frag.getClass());
            if (findPref == null) return;

            // findPreference returns null for an absent key, and both attach helpers skip null
            // preferences; an exception thrown here instead skips all later wiring.
            final Object enabledPref  = findPref.invoke(frag, "ogn_broadcast_enabled");
            final Object initialsPref = findPref.invoke(frag, "ogn_pilot_initials");
            final Object savePref     = findPref.invoke(frag, "ogn_save");
            final Object modelPref    = findPref.invoke(frag, "glider_model");

            // Enabled changes notify the broadcaster
            attachOnChange(enabledPref, new Runnable() { public void run() {
                OgnBroadcaster.onPrefChanged();
            }});
            // Installs a listener with no action: it still returns TRUE so the new initials are
            // stored, and the broadcaster hears about them only when Save is clicked.
            attachOnChange(initialsPref, null); // change listener not needed; Save will ping

            // Save button: ping broadcaster + close screen
            attachOnClick(savePref, new Runnable() { public void run() {
                try { OgnBroadcaster.onPrefChanged(); } catch (Throwable ignore) {}
                try {
                    // getMethod finds only a public getActivity; if none is found or it returns a
                    // non-Activity, the screen stays open and the broadcaster has already been
                    // pinged.
                    Object act = frag.getClass().getMethod("getActivity").invoke(frag);
                    if (act instanceof Activity) ((Activity) act).onBackPressed();
                } catch (Throwable ignore) {}
            }});

            // Glider Model: request S2F adjuster + bring MainActivity to the front and close this screen
            attachOnClick(modelPref, new Runnable() {
                public void run() {
                    try {
                        Object act = frag.getClass().getMethod("getActivity").invoke(frag);
                        if (!(act instanceof Activity)) return;
                        final Activity a = (Activity) act;

                        // 1) Open the S2F adjuster via WindBridge
                        try {
                            Class<?> wb = Class.forName("com.calbevex.compassdot.horizon.WindBridge");
                            // Static method, so invoke takes a null receiver; if the class or
                            // method is missing, the error is dropped and the later steps still
                            // run.
                            wb.getMethod("requestOpenS2FAdjuster").invoke(null);
                        } catch (Throwable ignore) {}

                        // 2) Bring MainActivity to the front
                        try {
                            Class<?> main = Class.forName("com.calbevex.compassdot.activities.MainActivity");
                            Intent it = new Intent(a, main);
                            // SINGLE_TOP with REORDER_TO_FRONT moves an existing MainActivity
                            // instance in the task forward instead of stacking a new one on top.
                            it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            a.startActivity(it);
                        } catch (Throwable ignore) {}

                        // Runs even if both steps above failed, so once an activity is found the
                        // click closes it.
                        a.finish(); // close the hosting activity
                    } catch (Throwable ignore) {}
                }
            });

            // Seed the UI cache after Activity binds
            Object act = frag.getClass().getMethod("getActivity").invoke(frag);
            // Before the fragment is attached getActivity gives null, and instanceof is false for
            // null, so seeding is skipped.
            if (act instanceof Context) {
                OgnBroadcaster.currentDeviceIdForUi((Context) act);
            }
        } catch (Throwable ignore) {}
    }

    /**
     * Returns null when no class in the chain exposes a public findPreference(CharSequence), which
     * makes attach return without wiring anything.
     */
    private static Method findFindPref(Class<?> clazz) {
        while (clazz != null) {
            try { return clazz.getMethod("findPreference", CharSequence.class); }
            catch (NoSuchMethodException ignore) {}
            clazz = clazz.getSuperclass();
        }
        return null;
    }

    private static void attachOnChange(Object pref, final Runnable post) {
        if (pref == null) return;
        try {
            // Only androidx preference classes are looked up; if they cannot be loaded,
            // Class.forName throws and no listener is set.
            Class<?> preferenceCls = Class.forName("androidx.preference.Preference");
            Class<?> listenerCls   = Class.forName("androidx.preference.Preference$OnPreferenceChangeListener");
            Method   setListener   = preferenceCls.getMethod("setOnPreferenceChangeListener", listenerCls);

            Object proxy = Proxy.newProxyInstance(
                    listenerCls.getClassLoader(),
                    new Class[]{listenerCls},
                    new InvocationHandler() {
                        @Override public Object invoke(Object p, Method m, Object[] a) {
                            // Posting delays the action until after this callback returns, so it
                            // runs once the preference has handled the accepted value.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override public void run() { if (post != null) { try { post.run(); } catch (Throwable ignore) {} } }
                            });
                            // TRUE tells the preference to accept and store the new value.
                            return Boolean.TRUE; // accept new value
                        }
                    });
            setListener.invoke(pref, proxy);
        } catch (Throwable ignore) {}
    }

    private static void attachOnClick(Object pref, final Runnable r) {
        if (pref == null || r == null) return;
        try {
            Class<?> preferenceCls = Class.forName("androidx.preference.Preference");
            Class<?> clickCls      = Class.forName("androidx.preference.Preference$OnPreferenceClickListener");
            Method   setListener   = preferenceCls.getMethod("setOnPreferenceClickListener", clickCls);

            Object proxy = Proxy.newProxyInstance(
                    clickCls.getClassLoader(),
                    new Class[]{clickCls},
                    new InvocationHandler() {
                        @Override public Object invoke(Object p, Method m, Object[] a) {
                            // The action runs inline on the thread delivering the click; its
                            // exceptions are dropped so the click is still reported as handled.
                            try { r.run(); } catch (Throwable ignore) {}
                            return Boolean.TRUE; // consume click
                        }
                    });
            setListener.invoke(pref, proxy);
        } catch (Throwable ignore) {}
    }
}
