/*
 * Installs a click handler on the "glider_model" preference of a settings fragment using
 * reflection only. attach climbs the fragment's class chain for a public
 * findPreference(CharSequence) and looks up the preference. It then builds a dynamic proxy
 * implementing Preference.OnPreferenceClickListener and registers it through
 * setOnPreferenceClickListener. When the preference is tapped, the proxy calls the static
 * WindBridge.requestOpenS2FAdjuster and then finishes the fragment's activity. Each step swallows
 * exceptions, so a missing class, method or preference leaves the preference unhooked.
 */
package com.calbevex.compassdot.horizon;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Hooks the "glider_model" preference of a settings fragment: tapping it
 * asks WindBridge.requestOpenS2FAdjuster() to open the S2F adjuster and
 * closes the settings activity.
 * Everything is reflective, so no Android imports are needed.
 */
public final class GliderModelHook {
    private GliderModelHook() {}

    public static void attach(final Object frag) {
        if (frag == null) return;
        try {
            // Find findPreference(CharSequence) up the fragment hierarchy.
            Class<?> c = frag.getClass();
            Method fp = null;
            // getMethod only sees public methods. On failure, the search moves to the superclass
            // until it reaches null, leaving fp null if nothing matches.
            while (c != null) {
                try {
                    fp = c.getMethod("findPreference", CharSequence.class);
                    break;
                } catch (NoSuchMethodException ignore) {
                    c = c.getSuperclass();
                }
            }
            if (fp == null) return;

            Object pref = fp.invoke(frag, "glider_model");
            if (pref == null) return;

            final Class<?> prefCls =
                    Class.forName("androidx.preference.Preference");
            final Class<?> listenerCls = Class.forName(
                    "androidx.preference.Preference$OnPreferenceClickListener");

            Object listener = Proxy.newProxyInstance(
                    listenerCls.getClassLoader(),
                    new Class<?>[]{listenerCls},
                    new InvocationHandler() {
                        // Every method invoked on the proxy runs this body and returns TRUE, which
                        // for onPreferenceClick marks the click as handled.
                        public Object invoke(Object proxy,
                                             Method m,
                                             Object[] args) {
                            try {
                                Class<?> wb = Class.forName(
                                        "com.calbevex.compassdot.horizon.WindBridge");
                                // A static method, hence the null receiver. The activity is
                                // finished only if this call returns without throwing.
                                wb.getMethod("requestOpenS2FAdjuster").invoke(null);
                                // close the settings screen
                                Object act = frag.getClass()
                                        .getMethod("getActivity").invoke(frag);
                                if (act != null) {
                                    act.getClass().getMethod("finish").invoke(act);
                                }
                            } catch (Throwable ignore) {}
                            return Boolean.TRUE;
                        }
                    });

            prefCls.getMethod("setOnPreferenceClickListener", listenerCls)
                   .invoke(pref, listener);
        } catch (Throwable ignore) {
        }
    }
}
