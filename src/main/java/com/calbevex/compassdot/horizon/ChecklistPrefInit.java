package com.calbevex.compassdot.horizon;

import android.content.Context;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Attaches the click listener to the checklist preference entry in
 * PreferenceFragmentCompat, using reflection only.
 */
public final class ChecklistPrefInit {

    private ChecklistPrefInit() { }

    /**
     * Reflection lets this class attach without compiling against the preference library; any
     * failure leaves the entry with no listener.
     */
    public static void attach(final Object frag) {
        if (frag == null) return;

        try {
            // --- findPreference (by key) via reflection, walk class hierarchy ---
            Method findPreference = null;
            {
                Class<?> c = frag.getClass();
                // Each step calls getMethod, which already finds public inherited methods, so the
                // loop stops on the first success.
                while (c != null) {
                    try {
                        findPreference = c.getMethod("findPreference", CharSequence.class);
                        break;
                    } catch (NoSuchMethodException ignored) {
                        c = c.getSuperclass();
                    }
                }
            }
            if (findPreference == null) return;

            // "checklist_prefs" must match the key of the preference entry in the settings screen,
            // or nothing is attached.
            Object pref = findPreference.invoke(frag, "checklist_prefs");
            if (pref == null) return;

            // --- setOnPreferenceClickListener via reflection ---
            final Class<?> prefClass      = Class.forName("androidx.preference.Preference");
            final Class<?> listenerClass  = Class.forName("androidx.preference.Preference$OnPreferenceClickListener");
            final Method   setClickLn     = prefClass.getMethod("setOnPreferenceClickListener", listenerClass);

            final Object listener = Proxy.newProxyInstance(
                listenerClass.getClassLoader(),
                new Class<?>[]{ listenerClass },
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method m, Object[] a) {
                        // Object's methods answer for the proxy itself; only the click opens the picker.
                        if ("equals".equals(m.getName())) return proxy == a[0];
                        if ("hashCode".equals(m.getName())) return System.identityHashCode(proxy);
                        if ("toString".equals(m.getName())) return "ChecklistPrefInit$Listener";
                        // Fragment.getActivity() via reflection (no direct compile-time dependency)
                        try {
                            // The activity is looked up on every click, not captured once, so the
                            // current host is used; a non-Context result shows nothing.
                            Object act = frag.getClass().getMethod("getActivity").invoke(frag);
                            if (act instanceof Context) {
                                ChecklistDialog.showPicker((Context) act);
                            }
                        } catch (Throwable ignored) { }
                        // Returning true reports the click as handled.
                        return Boolean.TRUE; // handled
                    }
                }
            );

            setClickLn.invoke(pref, listener);

        } catch (Throwable ignored) {
            // Non-functional if Preference API not present; never crash the app.
        }
    }
}
