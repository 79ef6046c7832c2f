/*
 * Wires an androidx settings fragment's Bluetooth preference to a device picker using reflection
 * only, so absent preference or bridge classes end in a caught exception instead of a crash.
 * attach finds the preference, writes its summary from stored name and address, and installs a
 * proxy click listener. That listener opens showPicker, which lists paired devices from the
 * bridge, passes the choice back to the bridge, and refreshes the summary on the main thread.
 */
package com.calbevex.compassdot.horizon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

/**
 * Binds the Bluetooth device preference via reflection, without crashing
 * when preference or FLARM/BT classes are missing.
 */
public final class BtSettingsBinder {

    /**
     * This is the key of the preference looked up in the fragment. The selected device is read
     * from the "skycoach_gliders" preferences, not under this key.
     */
    private static final String PREF_KEY       = "bt_flarm_enabled";
    private static final String PREF_CLASS     = "androidx.preference.Preference";
    private static final String LISTENER_CLASS = "androidx.preference.Preference$OnPreferenceClickListener";
    private static final String PCC_CLASS      = "androidx.preference.PreferenceFragmentCompat";
    private static final String FB_CLASS       = "com.calbevex.compassdot.horizon.FlarmBridge";
    private static final String PAIRED_CLASS   = "com.calbevex.compassdot.horizon.FlarmBridge$Paired";

    private BtSettingsBinder() {}



    /** Attaches the click handler and summary to the BT preference of the given fragment. */
    public static void attach(Object fragment) {
        if (fragment == null) return;
        try {
            // Find our single BT pref
            Class<?> pccCls   = Class.forName(PCC_CLASS);
            Class<?> prefCls  = Class.forName(PREF_CLASS);
            final Class<?> listenerCls = Class.forName(LISTENER_CLASS);

            Method findPreference = pccCls.getMethod("findPreference", CharSequence.class);
            // findPreference is taken from PreferenceFragmentCompat, so a fragment of another type
            // throws here and the catch ends the method.
            final Object pref = findPreference.invoke(fragment, PREF_KEY);
            if (pref == null) return;

            final Activity act = (Activity) pccCls.getMethod("getActivity").invoke(fragment);
            if (act == null) return;

            // Show chosen device
            refreshSummary(pref, act);

            // Click -> pick from paired devices
            Object listener = Proxy.newProxyInstance(
                    listenerCls.getClassLoader(),
                    new Class[]{ listenerCls },
                    new InvocationHandler() {
                        // A dynamic proxy routes Object's equals, hashCode and toString through
                        // this handler too, so they are answered by identity here. Any other
                        // method, or any error, returns FALSE.
                        @Override public Object invoke(Object proxy, Method m, Object[] a) {
                            try {
                                if ("onPreferenceClick".equals(m.getName())) {
                                    showPicker(act, pref);
                                    // Returning TRUE reports the click as handled.
                                    return Boolean.TRUE;
                                } else if ("equals".equals(m.getName())) {
                                    // Equality is by reference to the proxy itself, which keeps it
                                    // consistent with identityHashCode.
                                    return (proxy == a[0]);
                                } else if ("hashCode".equals(m.getName())) {
                                    return System.identityHashCode(proxy);
                                } else if ("toString".equals(m.getName())) {
                                    return "BtSettingsBinder$Listener";
                                }
                            } catch (Throwable ignore) {}
                            return Boolean.FALSE;
                        }
                    });
            prefCls.getMethod("setOnPreferenceClickListener", listenerCls)
                    .invoke(pref, listener);

        } catch (Throwable ignore) {
            // If anything is missing, do nothing (never crash) .
        }
    }

    // ---------- helpers (no direct compile-time refs) ----------

    private static String getSelectedMac(Context ctx) {
        try {
            String mac = ctx.getApplicationContext()
                    .getSharedPreferences("skycoach_gliders", Context.MODE_PRIVATE)
                    .getString("flarm_bt_mac", null);
            // An empty stored string is treated the same as no selection.
            if (mac == null || mac.length() == 0) return null;
            return mac;
        } catch (Throwable ignore) {}
        return null;
    }

    private static String getSelectedName(Context ctx) {
        try {
            String n = ctx.getApplicationContext()
                    .getSharedPreferences("skycoach_gliders", Context.MODE_PRIVATE)
                    .getString("flarm_bt_name", null);
            if (n == null || n.length() == 0) return null;
            return n;
        } catch (Throwable ignore) {}
        return null;
    }

    private static void refreshSummary(Object pref, Activity act) {
        try {
            String mac  = getSelectedMac(act);
            String name = getSelectedName(act);
            // With no address the summary is "none yet". With an address and a name it is "name
            // (address)". With only an address it is the address alone.
            String summary = (mac == null) ? "none yet" : ((name != null && name.length() > 0) ? (name + "  (" + mac + ")") : mac);
            StringBuilder sb = new StringBuilder();
            sb.append("Tip: first pair your device in Phone Settings \u2192 Connections \u2192 Bluetooth, then tap here to select it.");
            sb.append("  Chosen: ").append(summary);
            Method setSummary = Class.forName(PREF_CLASS).getMethod("setSummary", CharSequence.class);
            setSummary.invoke(pref, sb.toString());
        } catch (Throwable ignore) {}
    }

    private static void showPicker(final Activity act, final Object pref) {
        try {
            Object bridge = Class.forName(FB_CLASS)
                    .getMethod("getInstance", Context.class)
                    .invoke(null, act.getApplicationContext());
            if (bridge == null) return;

            // paired list via reflection
            ArrayList paired = (ArrayList) bridge.getClass().getMethod("listPairedDevices").invoke(bridge);

            // current selection via reflection (may not exist -> ignore)
            String current = null;
            try {
                // If the bridge has no getSelectedMac, current stays null and no disconnect row or
                // check mark is shown.
                current = (String) bridge.getClass().getMethod("getSelectedMac").invoke(bridge);
            } catch (Throwable ignore) {}

            // These three lists run in parallel: index i of each describes dialog row i. The
            // disconnect row uses a null address as its marker.
            final ArrayList<String> labels  = new ArrayList<String>();
            final ArrayList<String> macs    = new ArrayList<String>();
            final ArrayList<String> names   = new ArrayList<String>();

            if (current != null) {
                labels.add("\u2715 Disconnect (current)");
                macs.add(null);
                names.add(null);
            }

            if (paired != null && !paired.isEmpty()) {
                Class<?> pcls = Class.forName(PAIRED_CLASS);
                java.lang.reflect.Field fName = pcls.getDeclaredField("name");
                java.lang.reflect.Field fMac  = pcls.getDeclaredField("mac");
                // setAccessible allows reading the fields even if they are not public.
                fName.setAccessible(true); fMac.setAccessible(true);
                for (Object o : paired) {
                    String nm = (String) fName.get(o);
                    String mc = (String) fMac.get(o);
                    if (nm == null) nm = "(unnamed)";
                    String lbl = nm + "  (" + mc + ")";
                    // The currently selected device gets a check mark. A device with a null
                    // address can never match.
                    if (mc != null && mc.equals(current)) lbl = "\u2713 " + lbl;
                    labels.add(lbl); macs.add(mc); names.add(nm);
                }
            }

            // The list is empty only when nothing is selected and no device is paired, so there is
            // nothing to pick or disconnect.
            if (labels.isEmpty()) {
                new AlertDialog.Builder(act)
                        .setTitle("Connect FLARM / Nav over Bluetooth")
                        .setMessage("No paired Bluetooth devices found.\n\nPlease pair your device (e.g. LXNav S10) in Android Settings \u2192 Connections \u2192 Bluetooth first, then reopen this dialog.")
                        .setPositiveButton("OK", null)
                        .show();
                return;
            }

            String headline = "BlueTooth Connection to your Flarm or Nav";
            new AlertDialog.Builder(act)
                    .setTitle(headline)
                    .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int which) {
                            try {
                                String mac = macs.get(which);
                                String nm  = names.get(which);
                                // A null address can only come from the disconnect row, since
                                // paired rows with a null address would also land here and clear
                                // the selection.
                                if (mac == null) {
                                    // disconnect via reflection
                                    bridge.getClass().getMethod("clearSelectedDevice").invoke(bridge);
                                } else {
                                    // A missing name is passed as an empty string, not null.
                                    bridge.getClass().getMethod("setSelectedDevice", String.class, String.class)
                                            .invoke(bridge, mac, nm == null ? "" : nm);
                                }
                            } catch (Throwable ignore) {}
                            // Update summary on UI thread
                            Handler ui = new Handler(Looper.getMainLooper());
                            // The summary is rebuilt from SharedPreferences after the bridge call,
                            // whether that call succeeded or not.
                            ui.post(new Runnable() { @Override public void run() { refreshSummary(pref, act); } });
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .show();

        } catch (Throwable ignore) {
            // swallow
        }
    }
}
