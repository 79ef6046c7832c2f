/*
 * Keeps one marked position, a mark time, an optional extension deadline and a save counter in a
 * private SharedPreferences file. onTrackStart and onSaved write the mark, tracked decides whether
 * it is still valid, and gotoTracked extends it, sets it as the GoTo target and opens the tracking
 * screen. Every method catches failures and falls back to null, -1, 0 or a toast, so callers never
 * see an exception.
 */
package com.calbevex.compassdot.horizon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public final class BluTracker {
    private BluTracker(){}
    /**
     * The coordinates are stored as the raw long bits of each double, because SharedPreferences
     * has no double type. They are read back with longBitsToDouble.
     */
    private static final String PREFS = "blu_tracker";
    private static final String K_LAT = "lat_bits";
    private static final String K_LON = "lon_bits";
    private static final String K_TIME= "time_ms";
    private static final String K_COUNT="count";
    private static final String K_EXTEND_UNTIL = "extend_until_ms"; // when extended
    private static final long INITIAL_VALID_MS = 20L*60L*1000L; //  20 minutes
    private static final long EXTEND_MS        = 30L*60L*1000L; // 30 minutes

    /**
     * Counts saves only. onSaved is the only method that increments it.
     */
    public static int usageCount(Context ctx){
        if(ctx==null) return 0;
        try { return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(K_COUNT,0); }
        catch(Throwable ignore){ return 0; }
    }

    /** returns [lat,lon] if marker exists and not expired; otherwise null */
    public static double[] tracked(Context ctx){
        if(ctx==null) return null;
        try{
            SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // Both coordinates must exist. A partial mark counts as no mark.
            if(!p.contains(K_LAT) || !p.contains(K_LON)) return null;


            long t = p.getLong(K_TIME, 0L);
            long extendUntil = p.getLong(K_EXTEND_UNTIL, 0L);
            long now = System.currentTimeMillis();
            // The mark is valid within 20 minutes of its time, or until the extension deadline.
            // For example, marked at T and extended at T+15 min, the deadline is T+45 min, so at
            // T+25 min the first test fails but the second passes. With neither key set, both
            // tests fail.
            if (!((t > 0L && now - t <= INITIAL_VALID_MS) || (extendUntil > 0L && now <= extendUntil))) {
                return null; // expired
            }


            double lat = Double.longBitsToDouble(p.getLong(K_LAT, 0L));
            double lon = Double.longBitsToDouble(p.getLong(K_LON, 0L));
            // A NaN coordinate is treated as no marker.
            if(Double.isNaN(lat)||Double.isNaN(lon)) return null;
            return new double[]{ lat, lon };
        }catch(Throwable ignore){}
        return null;
    }

    /** minutes since marker time, or -1 if none */
    public static int minutesSinceMarked(Context ctx){
        if(ctx==null) return -1;
        try{
            SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            long t = p.getLong(K_TIME,0L);
            if(t<=0L) return -1;
            long now = System.currentTimeMillis();
            // A clock that has moved backwards clamps to 0. Division truncates, so 119999 ms gives
            // 1 minute.
            long dt = now - t; if(dt<0) dt=0;
            return (int)(dt/60000L);
        }catch(Throwable ignore){}
        return -1;
    }

    /** Called at track START: update marker to current position if available */
    public static void onTrackStart(Activity a){
        if(a==null) return;
        try{
            // If no location is known, the old mark and time are left as they were.
            final Location loc = lastKnown(a);
            if(loc==null) return;
            a.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putLong(K_LAT, Double.doubleToRawLongBits(loc.getLatitude()))
                    .putLong(K_LON, Double.doubleToRawLongBits(loc.getLongitude()))
                    .putLong(K_TIME, System.currentTimeMillis())
                    .apply();
        }catch(Throwable ignore){}
    }

    /** Called AFTER SAVE: bump usage count. If no marker yet, create one (safety). */
    public static void onSaved(Activity a){
        if(a==null) return;
        try{
            SharedPreferences p = a.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = p.edit();
            int c = p.getInt(K_COUNT,0) + 1;
            ed.putInt(K_COUNT, c);
            // Restarts the 20-minute window from the save time even when the stored position is
            // older.
            ed.putLong(K_TIME, System.currentTimeMillis());
            ed.remove(K_EXTEND_UNTIL); // new 20-min window for GoTo
            // if no marker exists (edge case), set it to current position
            if(!p.contains(K_LAT) || !p.contains(K_LON)){
                Location loc = lastKnown(a);
                if(loc!=null){
                    ed.putLong(K_LAT, Double.doubleToRawLongBits(loc.getLatitude()));
                    ed.putLong( K_LON, Double.doubleToRawLongBits(loc.getLongitude()));
                }
            }
            ed.apply();
        }catch(Throwable ignore){}


        // The dialog is shown even if the preference write failed, because the try above swallows
        // errors.
        showJustSavedDialog(a);
    }


    public static void showJustSavedDialog(final android.app.Activity a) {
        if (a == null || a.isFinishing()) return;
        try {
            android.app.AlertDialog dlg = new android.app.AlertDialog.Builder(a)
                    .setTitle("Tracked Thermal Saved")
                    .setMessage("Now tracked for 20 minutes!\n\nClick Functions then Tracked Thermal to return to it later.")
                    .setPositiveButton("Ok", new android.content.DialogInterface.OnClickListener() {
                        @Override public void onClick(android.content.DialogInterface d, int w) { d.dismiss(); }
                    })
                    .create();

            // black background
            try { if (dlg.getWindow()!=null) dlg.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0xFF000000)); } catch(Throwable ig){}

            dlg.show(); // must call show() before modifying Views

            // Button color (cyan)
            try {
                android.widget.Button btn = dlg.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
                if (btn != null) btn.setTextColor(0xFF00FFFF);
            } catch(Throwable ig){}

            // Force title/message colors regardless of theme
            int idTitle = a.getResources().getIdentifier("alertTitle","id","android");
            if (idTitle!=0) {
                View vTitle = dlg.findViewById(idTitle);
                if (vTitle instanceof android.widget.TextView) ((android.widget.TextView) vTitle).setTextColor(0xFF00FFFF);
            }
            View vMsg = dlg.findViewById(android.R.id.message);
            if (vMsg instanceof android.widget.TextView) ((android.widget.TextView) vMsg).setTextColor(0xFF00FFFF);

        } catch(Throwable ig){}
    }

    private static Location lastKnown(Activity a){
        try{
            LocationManager lm = (LocationManager)a.getSystemService(Activity.LOCATION_SERVICE);
            if(lm==null) return null;
            Location l=null;
            // Each provider is tried separately so a permission error on GPS still lets the
            // network provider be tried.
            try{ l = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);}catch(SecurityException ignore){}
            if(l!=null) return l;
            try{ l = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);}catch(SecurityException ignore){}
            return l;
        }catch(Throwable ignore){}
        return null;
    }

    /** Goes to the tracked thermal, if it has not expired */
    public static void gotoTracked(Activity a){
        if(a==null) return;
        // The extension is only granted while the mark is still valid. An expired mark cannot be
        // revived here.
        double[] m = tracked(a);
        if(m==null){
            Toast.makeText(a, "Tracked thermal expired", Toast.LENGTH_SHORT).show();
            return;
        }
        // extend +30 min
        try{
            SharedPreferences p = a.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = p.edit();
            long now = System.currentTimeMillis();
            // The deadline is reset to 30 minutes from now on each call rather than added to the
            // previous one.
            ed.putLong(K_EXTEND_UNTIL, now + EXTEND_MS);
            ed.apply();
        }catch(Throwable ignore){}

        // set GoTo target
        try{
            com.calbevex.compassdot.horizon.GoToHelper.setActive(m[0], m[1], "Tracked Thermal", false);
        }catch(Throwable ignore){}

        // open TrackThermalActivity with trackedTime/trackedLocation extras


        try {
            // The screen class is looked up by name. If it cannot be found or started, the catch
            // shows the failure toast, while the extension and GoTo target set above remain.
            Class<?> cls = Class.forName("com.calbevex.compassdot.activities.TrackThermalActivity");
            Intent it = new Intent(a, cls);
            // If K_TIME is absent, the current time is used for the trackedTime extra and the
            // location timestamp.
            long ttMs = a.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(K_TIME, System.currentTimeMillis());
            it.putExtra("trackedTime", ttMs);
            Location loc = new Location("blu_tracker");
            loc.setLatitude(m[0]); loc.setLongitude(m[1]); loc.setTime(ttMs);
            it.putExtra("trackedLocation", loc);
            a.startActivity(it);

            int mins = minutesSinceMarked(a);
            // A negative value means no mark time is stored, so a generic label is shown instead.
            Toast.makeText(a, mins>=0 ? ("Minutes since marked: "+mins) : "Go To: Tracked Thermal", Toast.LENGTH_LONG).show();
        } catch (Throwable t) {
            Toast.makeText(a, "Could not open Track Thermal screen", Toast.LENGTH_SHORT).show();
        }

    }
}
