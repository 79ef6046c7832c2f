/*
 * Turns a Throwable into a readable error screen on the given Activity, after logging it and
 * saving its class, message, shortened stack and the current time to the "cd_lock" preferences.
 * Each step runs in its own try/catch, so a failing step, a null Activity or a null Throwable
 * cannot stop the next step. If building or setting the scroll view fails, a long toast with the
 * class name is shown instead and the activity is finished.
 */
package com.calbevex.compassdot.horizon;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Crash visibility helper used by the Settings entry path. If the CD Lockout
 * menu throws anything, we want to surface a readable message instead of
 * letting the activity die silently.
 */
public final class CdLockoutCrashGuard {
    private static final String TAG="CdLockoutCrashGuard";

    private CdLockoutCrashGuard(){}

    /** Render the exception message + stack into a simple scrollable error view. */
    public static void showError(final Activity a, final Throwable t){
        // Null-safe text: a null Throwable shows "null" as its class, and a missing message
        // becomes an empty line so the body keeps the same layout.
        final String cls=(t==null)?"null":t.getClass().getName();
        final String msg=(t==null||t.getMessage()==null)?"":t.getMessage();
        final String trace=stack(t);
        final String body=
            "CD Lockout could not open.\n\n"
            + cls + "\n" + msg + "\n\n"
            + "--- stack ---\n" + trace
            + "\n\nPress BACK to return to Settings.";

        // Passing t lets Log add its own stack trace. Logging is wrapped in its own catch so that
        // a logging failure cannot prevent the error screen from appearing.
        try { Log.e(TAG,"CD Lockout crash: " + cls + ": " + msg, t); } catch (Throwable ignored) {}
        try {
            if(a!=null){
                // The write goes through the application context, and apply() queues it without
                // blocking the UI thread, so it does not delay the error view built below.
                a.getApplicationContext().getSharedPreferences("cd_lock", Context.MODE_PRIVATE)
                  .edit()
                  .putLong("last_crash_ms", System.currentTimeMillis())
                  .putString("last_crash_cls", cls)
                  .putString("last_crash_msg", msg)
                  .putString("last_crash_trace", trace)
                  .apply();
            }
        } catch (Throwable ignored) {}

        // Stays false unless setContentView returns normally. This flag decides whether the
        // toast-and-finish fallback runs.
        boolean shown=false;
        try {
            if(a!=null){
                TextView tv=new TextView(a);
                tv.setText(body);
                tv.setTextColor(Color.WHITE);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,14f);
                tv.setPadding(dp(a,20),dp(a,20),dp(a,20),dp(a,20));
                tv.setBackgroundColor(0xFF111111);
                tv.setGravity(Gravity.TOP|Gravity.START);

                ScrollView sv=new ScrollView(a);
                sv.setBackgroundColor(0xFF111111);
                sv.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
                sv.addView(tv, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

                a.setContentView(sv);
                shown=true;
            }
        } catch (Throwable ignored) {}

        if(!shown){
            try {
                if(a!=null) Toast.makeText(a, "CD Lockout: " + cls, Toast.LENGTH_LONG).show();
            } catch (Throwable ignored) {}
            try {
                if(a!=null) a.finish();
            } catch (Throwable ignored) {}
        }
    }

    private static String stack(Throwable t){
        if(t==null) return "(null)";
        try {
            StringWriter sw=new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            String s=sw.toString();
            // Caps the trace at 4000 characters plus a marker, so a 6000-character trace keeps
            // only its first 4000. This also bounds the string saved to preferences above.
            if(s.length()>4000) s=s.substring(0,4000)+"...(truncated)";
            return s;
        } catch (Throwable e) {
            return "(stack unavailable: " + e.getClass().getSimpleName() + ")";
        }
    }

    private static int dp(Context c,int v){
        // Converts dp to pixels, so 20 dp at density 2.0 gives 40 px. If the resources cannot be
        // read, it assumes a density of 2.
        try{ return Math.round(v*c.getResources().getDisplayMetrics().density); }
        catch(Throwable ignored){ return v*2; }
    }
}
