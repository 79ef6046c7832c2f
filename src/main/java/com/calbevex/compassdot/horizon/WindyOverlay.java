package com.calbevex.compassdot.horizon;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Self-contained cloud overlay.
 *
 * UI work is posted through android.os.Handler to the main thread. A background
 * thread polls radar state and pushes updates into the WebView asynchronously.
 */
public final class WindyOverlay {

    /**
     * As a compile-time constant, this is baked into HTML when the class is compiled.
     */
    public static final String API_KEY = "YOUR_WINDY_API_KEY";
    public static final int MODE_COUNT = 2;
    /**
     * One label per mode, indexed directly by mode.
     */
    public static final String[] LABELS = { "Clouds", "\u2713 Clouds" };

    // Embedded Windy page.
    static final String HTML =
        "<!DOCTYPE html><html><head><meta charset='utf-8'>" +
        "<meta name='viewport' content='width=device-width,initial-scale=1.0'>" +
        "<style>" +
        // Force transparent background before anything paints
        "html,body{margin:0;padding:0;width:100%;height:100%;background:transparent !important;}" +
        "#windy{width:100%;height:100%;background:transparent !important;}" +
        "#mobile-ovr-select,#bottom,#search,#plugins,#logo,.logo-wrapper," +
        ".top-border,#progress-bar,#embed-zoom,.leaflet-control-attribution," +
        "#mobile-calendar,#mobile-detail,#detail-overlay,.menu," +
        ".search-bar,.controls-mobile,.bottom-mobile,#bottom-mobile,#mobile-bottom{" +
        "display:none !important;visibility:hidden !important;}" +
        // Debug banner
        "#dbg{position:absolute;top:6px;left:6px;color:#000;font:bold 13px sans-serif;" +
        "background:#FFEB3B;padding:4px 8px;z-index:9999;border-radius:3px;border:2px solid #000;}" +
        "</style></head><body>" +
        "<div id='windy'></div><div id='dbg'>loading windy...</div>" +
        "<script src='https://api.windy.com/assets/map-forecast/libBoot.js'></script>" +
        "<script>" +
        "var d=document.getElementById('dbg');" +
        "window.__pending=null;window.__windyReady=false;" +
        "var opts={ key:'" + API_KEY + "', verbose:false, lat:39,lon:-95,zoom:5, overlay:'satellite', level:'surface', timestamp:Date.now()};" +
        "function aim(lat,lon,z){ try{ " +
        " if(z<2)z=2; if(z>12)z=12; " +
        " if(window.__windyReady && window.MAP){ " +
        "  window.MAP.setView([lat,lon],z,{animate:false}); " +
        " } else { window.__pending={lat:lat,lon:lon,z:z}; } " +
        "}catch(e){d.innerText='aim err:'+e;}}" +
        // setMode is called from Java: hides the map or shows and aims it
        "window.setMode=function(m,lat,lon,z){ try{ " +
        " if(m===0){   var w=document.getElementById('windy');   if(w) w.style.visibility='hidden';   d.innerText='off';   return;  } " +
        " var w=document.getElementById('windy');  if(w) w.style.visibility='visible'; " +
        " aim(lat,lon,z);  d.innerText='satellite @'+lat.toFixed(2)+','+lon.toFixed(2)+' z'+z; " +
        "}catch(e){d.innerText='setMode err:'+e;}};" +
        // boot
        "function boot(){ if(typeof windyInit!=='function'){  d.innerText='windyInit not loaded'; setTimeout(boot,300); return; } d.innerText='windyInit calling...'; windyInit(opts,function(api){  try{ " +
        "  window.WAPI=api;   window.MAP=api.map;   window.__windyReady=true; " +
        "  try{api.store.set('overlay','satellite');}catch(x){} " +
        "  try{api.store.set('level','surface');}catch(x){} " +
        "  try{api.store.set('timestamp',Date.now());}catch(x){} " +
        "  try{api.store.set('isolines','off');}catch(x){} " +
        "  if(window.__pending){    var p=window.__pending; window.__pending=null;    aim(p.lat,p.lon,p.z);   } " +
        "  d.innerText='windy ready'; " +
        " }catch(e){d.innerText='windy cb err:'+e;} });}" +
        "boot();" +
        "</script></body></html>";
    // 0 = off, 1 = satellite clouds
    public static volatile int mode = 0;
    public static volatile Object webView;
    public static volatile Object cloudsBtn;
    public static volatile Object cloudTimeLbl;
    // Radar view the overlay is attached to
    public static volatile GliderRadarView radarView;
    // Cached Handler for UI-thread posts (via reflection)
    private static Object uiHandler;        // android.os.Handler instance
    private static Method handlerPost;      // Handler.post(Runnable)
    // Set once attachOverlay has run
    private static volatile boolean attached = false;
    // Effective viewport size for Windy aiming (updated on setup, not per-frame)
    private static volatile int viewportW = 0, viewportH = 0;

    /** Attaches the overlay to the radar view; only the first call has an effect. */
    public static void attachOverlay(final GliderRadarView radar) {
        // Setting attached before the reflection step means a failed handler lookup is never
        // retried.
        if (radar == null || attached) return;
        attached = true;
        radarView = radar;

        // Cache a UI handler via reflection.
        try {
            Class<?> looperCls = Class.forName("android.os.Looper");
            Object mainLooper = looperCls.getMethod("getMainLooper").invoke(null);
            Class<?> handlerCls = Class.forName("android.os.Handler");
            Constructor<?> ha = handlerCls.getConstructor(looperCls);
            uiHandler = ha.newInstance(mainLooper);
            handlerPost = handlerCls.getMethod("post", Runnable.class);
        } catch (Throwable e) {
            // If the handler cannot be built, no views or poll thread are created.
            return; // not fatal — overlay just won't work; radar still runs
        }

        // Build the views on the main thread.
        runOnUi(new Runnable() {
          public void run() { setupViews(radar); }
        });

        // Start background state-poll thread.
        startPollThread();
    }

    public static void onPinchBegin() {
        // pinching suppresses immediate pushes in pollOnce. The dirty flag guarantees one push
        // once things settle.
        pinching = true;
        // Hold off WebView updates while pinching; they are sent once it settles.
        markDirty();
    }

    public static void onPinchEnd() {
        pinching = false;
        // Resetting the timestamp makes the settle push wait a further 200 ms after the fingers
        // lift.
        lastChangeMs = System.currentTimeMillis();
    }

    /** Call from cloud-button click. Toggles between Off and Clouds. */
    public static void cycleMode() {
        // Wraps through 0..MODE_COUNT-1. LABELS is indexed by mode, so its length must match
        // MODE_COUNT.
        mode = (mode + 1) % MODE_COUNT;
        if (cloudsBtn != null) {
            try {
                Object view = cloudsBtn;
                view.getClass().getMethod("setText", CharSequence.class).invoke(view, LABELS[mode]);
            } catch (Throwable ignored) {}
        }
        applyRadarAlpha();
        if (mode == 0) {
            // OFF
            setVisibility(false);
            updateCloudTimeLabel();
        } else {
            setVisibility(true);
            applyAndShow(); // send current state immediately
            updateCloudTimeLabel();
        }
    }

    static String formatCloudTimeLocal() {
        long nowMs = System.currentTimeMillis();
        // Floors to the whole hour in UTC millis before local formatting. Example: 14:37 shows
        // "2:00 PM".
        long floorMs = (nowMs / 3600000L) * 3600000L;
        java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat("h:mm a", java.util.Locale.US);
        return "(clouds for " + fmt.format(new java.util.Date(floorMs)) + ")";
    }

    static void updateCloudTimeLabel() {
        final Object w = cloudTimeLbl;
        if (w == null) return;
        // An empty string is the signal below to hide the label.
        final String txt = mode == 0 ? "" : formatCloudTimeLocal();
        runOnUi(new Runnable() {
            public void run() {
                try {
                    w.getClass().getMethod("setText", CharSequence.class).invoke(w, txt);
                    Class<?> viewCls = Class.forName("android.view.View");
                    // INVISIBLE (4) rather than GONE keeps the label's layout space, so nothing
                    // shifts when the text toggles.
                    int vis = (txt.length() == 0) ? 4 /* INVISIBLE */ : 0 /* VISIBLE */;
                    viewCls.getMethod("setVisibility", int.class).invoke(w, vis);
                } catch (Throwable ignored) {}
            }
        });
    }

    static void applyRadarAlpha() {
        if (radarView == null) return;

        final GliderRadarView rv = radarView;
        runOnUi(new Runnable() {
            public void run() {
                try {
                    // Keeps the radar fully opaque with a transparent background, so the WebView
                    // shows through only where the radar draws nothing.
                    rv.getClass().getMethod("setAlpha", float.class).invoke(rv, 1.0f);
                } catch (Throwable ignored) {}
                try {
                    rv.getClass().getMethod("setBackgroundColor", int.class).invoke(rv, 0);
                } catch (Throwable ignored) {}
            }
        });
    }

    // ---------------- Internals ----------------

    static void runOnUi(final Runnable r) {
        try {
            // If attach failed, handlerPost is null and the post is silently dropped.
            handlerPost.invoke(uiHandler, r);
        } catch (Throwable ignored) {}
    }

    // =================== Setup (main thread) ===================

    static void setupViews(GliderRadarView radar) {
        Object parent = null;
        Object oldLp = null;
        int idx = -1;
        try {
            Context ctx = radar.getContext();
            Class<?> viewCls = Class.forName("android.view.View");
            Class<?> contextCls = Class.forName("android.content.Context");
            Class<?> viewGroupCls = Class.forName("android.view.ViewGroup");
            Class<?> lpCls = Class.forName("android.view.ViewGroup$LayoutParams");
            Class<?> mlpCls = Class.forName("android.view.ViewGroup$MarginLayoutParams");
            Class<?> flCls = Class.forName("android.widget.FrameLayout");
            Class<?> flLpCls = Class.forName("android.widget.FrameLayout$LayoutParams");

            parent = viewCls.getMethod("getParent").invoke(radar);
            if (parent == null || !viewGroupCls.isInstance(parent)) return;

            idx = (Integer) viewGroupCls.getMethod("indexOfChild", viewCls).invoke(parent, radar);
            oldLp = viewCls.getMethod("getLayoutParams").invoke(radar);

            // FrameLayout container that holds radar + our WebView + cloud button
            Object frame = flCls.getConstructor(contextCls).newInstance(ctx);
            if (oldLp != null) {
                viewCls.getMethod("setLayoutParams", lpCls).invoke(frame, oldLp);
            }
            // A view can have only one parent, so the radar must leave its old parent before being
            // added to the frame.
            viewGroupCls.getMethod("removeView", viewCls).invoke(parent, radar);

            Constructor<?> flLpCtor = flLpCls.getConstructor(int.class, int.class);
            Method addView = viewGroupCls.getMethod("addView", viewCls, lpCls);

            // ---- WebView (under radar layer, initially hidden) ----
            Class<?> wvCls = Class.forName("android.webkit.WebView");
            Object wv = wvCls.getConstructor(contextCls).newInstance(ctx);

            // Settings
            Object ws = wvCls.getMethod("getSettings").invoke(wv);
            Class<?> wsCls = Class.forName("android.webkit.WebSettings");
            wsCls.getMethod("setJavaScriptEnabled", boolean.class).invoke(ws, true);
            wsCls.getMethod("setDomStorageEnabled", boolean.class).invoke(ws, true);
            try { wsCls.getMethod("setMixedContentMode", int.class).invoke(ws, 0); } catch (Throwable ignored) {}
            try { wsCls.getMethod("setAllowFileAccess", boolean.class).invoke(ws, true); } catch (Throwable ignored) {}
            try { wsCls.getMethod("setAllowContentAccess", boolean.class).invoke(ws, true); } catch (Throwable ignored) {}
            try { wsCls.getMethod("setLoadsImagesAutomatically", boolean.class).invoke(ws, true); } catch (Throwable ignored) {}

            // Make sure the WebView background is transparent
            // Java side transparency (two different mechanisms)
            viewCls.getMethod("setBackgroundColor", int.class).invoke(wv, 0x00000000);
            try {
                Class<?> drawableCls = Class.forName("android.graphics.drawable.Drawable");
                viewCls.getMethod("setBackground", drawableCls).invoke(wv, (Object) null);
            } catch (Throwable ignored) {}

            // Starts INVISIBLE (4) so it keeps its size and loads the page before clouds are first
            // turned on.
            viewCls.getMethod("setVisibility", int.class).invoke(wv, 4); // INVISIBLE

            // WebView must not intercept touches — GliderRadarView handles them
            try { viewCls.getMethod("setClickable", boolean.class).invoke(wv, false); } catch (Throwable ignored) {}
            try { viewCls.getMethod("setFocusable", boolean.class).invoke(wv, false); } catch (Throwable ignored) {}
            try { viewCls.getMethod("setFocusableInTouchMode", boolean.class).invoke(wv, false); } catch (Throwable ignored) {}

            // Keep WebView consuming zero touch events via a no-op touch listener.
            // If the WebView consumes a touch event, Android's dispatch stops there
            // and GliderRadarView may never see it to process pinch/drag gestures.
            try {
                Class<?> touchListenerCls = Class.forName("android.view.View$OnTouchListener");
                Object touchListener = Proxy.newProxyInstance(
                    touchListenerCls.getClassLoader(),
                    new Class[]{touchListenerCls},
                    new InvocationHandler() {
                        @Override public Object invoke(Object p, Method m, Object[] a) {
                            // Returning false tells dispatch the event was not consumed.
                            return Boolean.FALSE; // always return false — never consume, pass event through
                        }
                    });
                viewCls.getMethod("setOnTouchListener", touchListenerCls).invoke(wv, touchListener);
            } catch (Throwable ignored) {}

            webView = wv;

            // Give the WebView a fixed size larger than the screen, so the radar's
            // pan/zoom gestures never require moving the WebView itself.
            int sw, sh;
            try {
                Object res = contextCls.getMethod("getResources").invoke(ctx);
                Object dm = res.getClass().getMethod("getDisplayMetrics").invoke(res);
                sw = dm.getClass().getField("widthPixels").getInt(dm);
                sh = dm.getClass().getField("heightPixels").getInt(dm);
            } catch (Throwable e) {
                // Fallback size used only if the display metrics cannot be read by reflection.
                sw = 1080; sh = 1920;
            }

            viewportW = sw;
            viewportH = sh;

            // WebView is twice the screen size, shifted up and left by half a screen
            // so that its center lines up with the screen center.
            Object wvLp = flLpCtor.newInstance(sw * 2, sh * 2);
            // marginLeft / marginTop — these exist on MarginLayoutParams which FrameLayout$LayoutParams extends
            try {
                // The WebView is 2× the screen and offset by half a screen. Example: 1080×1920
                // gives 2160×3840 with margins -540 and -960, so its center sits on the screen
                // center.
                mlpCls.getField("leftMargin").setInt(wvLp, -sw / 2);
                mlpCls.getField("topMargin").setInt(wvLp, -sh / 2);
            } catch (Throwable ignored) {}
            addView.invoke(frame, wv, wvLp);

            // Pivot at the WebView's center (the screen center) so rotation
            // never drifts the WebView off-screen.
            try {
                // (sw, sh) is the center of the 2×-sized WebView, so setRotation in syncHeading
                // turns it about the screen center.
                viewCls.getMethod("setPivotX", float.class).invoke(wv, (float) sw);
                viewCls.getMethod("setPivotY", float.class).invoke(wv, (float) sh);
            } catch (Throwable ignored) {}

            // ---- GliderRadarView layered ABOVE the WebView ----
            // Clear any background on the GliderRadarView so it doesn't cover the WebView clouds.
            viewCls.getMethod("setBackgroundColor", int.class).invoke(radar, 0x00000000);
            try {
                Class<?> drawableCls = Class.forName("android.graphics.drawable.Drawable");
                viewCls.getMethod("setBackground", drawableCls).invoke(radar, (Object) null);
            } catch (Throwable ignored) {}
            try {
                viewCls.getMethod("setBackgroundResource", int.class).invoke(radar, 0);
            } catch (Throwable ignored) {}
            // Added after the WebView so the radar draws on top. -1 is MATCH_PARENT.
            addView.invoke(frame, radar, flLpCtor.newInstance(-1, -1));

            // ---- Floating clouds button ----
            Class<?> btnCls = Class.forName("android.widget.Button");
            Object btn = btnCls.getConstructor(contextCls).newInstance(ctx);
            btnCls.getMethod("setText", CharSequence.class).invoke(btn, LABELS[mode]);
            btnCls.getMethod("setTextSize", float.class).invoke(btn, 11f);

            Object btnLp = flLpCtor.newInstance(-2, -2);
            flLpCls.getField("gravity").setInt(btnLp, 51); // TOP | LEFT

            mlpCls.getField("leftMargin").setInt(btnLp, 16);
            mlpCls.getField("topMargin").setInt(btnLp, 60);

            Class<?> clCls = Class.forName("android.view.View$OnClickListener");
            Object listener = java.lang.reflect.Proxy.newProxyInstance(
                clCls.getClassLoader(),
                new Class[]{clCls},
                new java.lang.reflect.InvocationHandler() {
                    public Object invoke(Object proxy, java.lang.reflect.Method m, Object[] args) {
                        // Only onClick acts. Every other proxied method returns null.
                        if ("onClick".equals(m.getName())) cycleMode();
                        return null;
                    }
                });
            viewCls.getMethod("setOnClickListener", clCls).invoke(btn, listener);
            addView.invoke(frame, btn, btnLp);

            cloudsBtn = btn;
            // The button is set GONE right after being added and stored.
            hideViewObject(btn);

            // ---- Clouds-for time label (bottom-center, hidden when OFF) ----
            Class<?> tvCls = Class.forName("android.widget.TextView");
            Object lbl = tvCls.getConstructor(contextCls).newInstance(ctx);
            tvCls.getMethod("setText", CharSequence.class).invoke(lbl, "");
            tvCls.getMethod("setTextSize", float.class).invoke(lbl, 11f);
            tvCls.getMethod("setTextColor", int.class).invoke(lbl, 0xFF000000);
            // Translucent white background
            try { viewCls.getMethod("setBackgroundColor", int.class).invoke(lbl, 0xC0FFFFFF); } catch (Throwable ignored) {}
            try { viewCls.getMethod("setPadding", int.class, int.class, int.class, int.class)
                         .invoke(lbl, 14, 4, 14, 4); } catch (Throwable ignored) {}

            Object lblLp = flLpCtor.newInstance(-2, -2);
            flLpCls.getField("gravity").setInt(lblLp, 81); // BOTTOM | CENTER_HORIZONTAL
            mlpCls.getField("bottomMargin").setInt(lblLp, 24);
            // INVISIBLE (4) until clouds are turned on
            viewCls.getMethod("setVisibility", int.class).invoke(lbl, 4);
            addView.invoke(frame, lbl, lblLp);
            cloudTimeLbl = lbl;

            // ---- Frame background transparent + add to parent in same slot ----
            try { viewCls.getMethod("setBackgroundColor", int.class).invoke(frame, 0x00000000); } catch (Throwable ignored) {}
            // The frame takes the radar's old index and layout params, so the surrounding layout
            // sees the same slot.
            viewGroupCls.getMethod("addView", viewCls, int.class, lpCls).invoke(parent, frame, idx, oldLp);
            try { viewCls.getMethod("bringToFront").invoke(radar); viewCls.getMethod("invalidate").invoke(radar); } catch (Throwable ignored) {}

            loadHtml();

        } catch (Throwable e) {
            // If setup fails, overlay remains absent — do NOT crash the app.
            // The radar is put back in its original slot if it was moved.
            if (parent != null) restoreRadar(radar, parent, idx, oldLp);
        }
    }

    private static void restoreRadar(GliderRadarView radar, Object parent, int idx, Object oldLp) {
        try {
            Class<?> viewCls = Class.forName("android.view.View");
            Class<?> viewGroupCls = Class.forName("android.view.ViewGroup");
            Class<?> lpCls = Class.forName("android.view.ViewGroup$LayoutParams");
            Object cur = viewCls.getMethod("getParent").invoke(radar);
            if (cur == parent) return;
            if (cur != null) viewGroupCls.getMethod("removeView", viewCls).invoke(cur, radar);
            if (oldLp != null) {
                viewGroupCls.getMethod("addView", viewCls, int.class, lpCls).invoke(parent, radar, idx, oldLp);
            } else {
                viewGroupCls.getMethod("addView", viewCls, int.class).invoke(parent, radar, idx);
            }
        } catch (Throwable ignored) {}
    }

    static void hideViewObject(Object view) {
        if (view == null) {
            return;
        }
        try {
            Class<?> viewCls = Class.forName("android.view.View");
            viewCls.getMethod("setVisibility", int.class).invoke(view, 8); // GONE
        } catch (Throwable ignored) {
        }
    }

    static void loadHtml() {
        if (webView == null) return;
        try {
            // The base URL gives the inline page the Windy origin for its script and API requests.
            webView.getClass().getMethod("loadDataWithBaseURL",
                String.class, String.class, String.class, String.class, String.class)
                .invoke(webView, "https://api.windy.com/", HTML, "text/html", "utf-8", null);
        } catch (Throwable ignored) {}
    }

    static void setVisibility(final boolean visible) {
        if (webView == null) return;
        final Object wv = webView;
        runOnUi(new Runnable() {
          public void run() {
            try { wv.getClass().getMethod("setVisibility", int.class).invoke(wv, visible ? 0 : 4); } catch (Throwable ignored) {}
          }
        });
    }

    // =================== Background state sync ===================

    // Volatile snapshot of last-seen radar state — read by poll thread.
    private static volatile float lastPanX = Float.NaN, lastPanY = Float.NaN, lastZoom = Float.NaN;
    private static volatile float lastHeading = Float.NaN;
    private static volatile long lastChangeMs = 0;
    private static volatile boolean dirty = false;
    private static volatile boolean pinching = false;

    static void markDirty() { dirty = true; }

    static void startPollThread() {
        // Guards against a second thread. attachOverlay already runs this only once.
        if (pollThread != null) return;
        pollThread = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    // An interrupt ends the thread. As a daemon, it never keeps the process alive.
                    try { Thread.sleep(80); } catch (InterruptedException e) { return; }
                    pollOnce();
                }
            }
        }, "windy-overlay-poll");
        pollThread.setDaemon(true);
        pollThread.start();
    }

    private static Thread pollThread;

    static float currentZoom() {
        // static field of GliderRadarView
        try {
            java.lang.reflect.Field f = GliderRadarView.class.getDeclaredField("zoom");
            f.setAccessible(true);
            // zoom is read as a static field (null receiver). Any failure falls back to 1.
            return f.getFloat(null);
        } catch (Throwable e) { return 1f; }
    }

    static void pollOnce() {
        if (radarView == null || webView == null) return;

        float px = GliderRadarView.panX;
        float py = GliderRadarView.panY;
        float z  = currentZoom();

        // The first poll only seeds the snapshot, so a starting pan or zoom never counts as a
        // change.
        if (Float.isNaN(lastPanX)) {
            lastPanX = px; lastPanY = py; lastZoom = z;
            return;
        }

        // Any change in pan or zoom restarts the 200 ms settle timer and marks the state dirty.
        if (px != lastPanX || py != lastPanY || z != lastZoom) {
            lastPanX = px; lastPanY = py; lastZoom = z;
            lastChangeMs = System.currentTimeMillis();
            markDirty();

            // Immediate push while dragging so there's no perceived lag.
            if (mode > 0 && !pinching) {
                runOnUi(new Runnable() { public void run() { applyAndShow(); } });
            }
        } else {
            // Heading is synced only on polls where pan and zoom did not change.
            if (mode > 0) syncHeading();

            // Settle debounce
            if (dirty && !pinching && mode > 0
                && (System.currentTimeMillis() - lastChangeMs) > 200) {
                dirty = false;
                runOnUi(new Runnable() { public void run() { applyAndShow(); } });
            }
        }
    }

    static void syncHeading() {
        try {
            java.lang.reflect.Field hf = GliderRadarView.class.getDeclaredField("myHeadingDeg");
            hf.setAccessible(true);
            float hd = hf.getFloat(radarView);
            float rotDeg;
            // If effective north-up, Windy stays at 0 rotation
            boolean northUp = false;
            try {
                Object eff = GliderRadarView.class.getMethod("isEffectiveNorthUp").invoke(null);
                if (eff instanceof Boolean) northUp = (Boolean) eff;
            } catch (Throwable ignored) {}
            // The map turns opposite to the heading, so it stays aligned with the radar drawing.
            // North-up pins it at 0.
            rotDeg = northUp ? 0f : -(hd);
            // A 0.5° dead band avoids posting a rotation for every tiny heading jitter.
            if (Float.isNaN(lastHeading) || Math.abs(rotDeg - lastHeading) > 0.5f) {
                lastHeading = rotDeg;
                final float wantRot = rotDeg;
                runOnUi(new Runnable() { public void run() {
                  try {
                      webView.getClass().getMethod("setRotation", float.class).invoke(webView, wantRot);
                  } catch (Throwable ignored) {}
                }});
            }
        } catch (Throwable ignored) {}
    }

    /** Shows the WebView and aims Windy at the radar's current view via JavaScript. */
    static void applyAndShow() {
        // Called on the UI thread via runOnUi, or directly from cycleMode.
        if (webView == null || radarView == null) return;
        if (mode == 0) return;

        // Show the WebView
        try { Class.forName("android.view.View").getMethod("setVisibility", int.class)
                .invoke(webView, 0 /* VISIBLE */); } catch (Throwable ignored) {}

        // Get radar position via reflection
        double myLat, myLon;
        try {
            java.lang.reflect.Field lf = GliderRadarView.class.getDeclaredField("myLat");
            lf.setAccessible(true);
            myLat = lf.getDouble(radarView);
            java.lang.reflect.Field lcf = GliderRadarView.class.getDeclaredField("myLon");
            lcf.setAccessible(true);
            myLon = lcf.getDouble(radarView);
        } catch (Throwable e) { return; }

        // Range shown on screen in miles: the radar range divided by the radar zoom,
        // with the drawn radius taken as 0.42 * min(w, h).
        float viewingZoom = Math.max(currentZoom(), 0.001f);
        // Dividing by zoom gives the miles actually spanned by the drawn radius. The 0.001 floor
        // above avoids division by zero or a negative zoom.
        float worldRangeMi = radarView.rangeMi;
        float pixelRangeMi = worldRangeMi / viewingZoom;
        // Floors the range so pxPerMi stays finite even when zoom is very large.
        if (pixelRangeMi < 0.1f) pixelRangeMi = 0.1f;
        int w, h;
        try {
            // Sizes captured at setup
            w = viewportW;
            h = viewportH;
            // If radar size has changed since setup, try measured sizes
            try {
                Object o = radarView.getClass().getMethod("getWidth").invoke(radarView);
                int ww = (Integer) o;
                Object oh = radarView.getClass().getMethod("getHeight").invoke(radarView);
                int hh = (Integer) oh;
                // Measured sizes win only once layout has given the radar a nonzero size. Before
                // that, the setup-time display size is used.
                if (ww > 0 && hh > 0) { w = ww; h = hh; }
            } catch (Throwable ignored) {}
            // With no usable size the call returns without aiming, and the WebView stays visible
            // from the step above.
            if (w <= 0 || h <= 0) return;
        } catch (Throwable e) { return; }
        // Radar radius in pixels is 0.42 × the shorter side. Example: 1080×1920 with 10 mi gives
        // 453.6 px / 10 = 45.36 px per mile.
        float pxPerMi = (Math.min(w, h) * 0.42f) / Math.max(pixelRangeMi, 0.001f);

        // Shift the aim point by the radar pan, converted to miles (69 mi per degree)
        float dxMi = GliderRadarView.panX / Math.max(pxPerMi, 0.001f);
        float dyMi = GliderRadarView.panY / Math.max(pxPerMi, 0.001f);
        // Own position is drawn at centre + pan, so positive panY (own below centre) adds latitude
        // and positive panX subtracts longitude. 69 miles per degree is a flat-earth approximation.
        double aimLat = myLat + (dyMi / 69.0);
        // Longitude degrees shrink with cos(lat). The 0.05 floor stops the divisor nearing zero
        // close to the poles.
        double aimLon = myLon - (dxMi / (69.0 * Math.max(Math.cos(Math.PI * myLat / 180.0), 0.05)));

        // Web-mercator zoom that fits the drawn radar diameter across the view width.
        // Clamped [2..18], rounded to integer.
        double cosLat = Math.max(Math.cos(Math.PI * myLat / 180.0), 0.05);
        double diameterMeters = pixelRangeMi * 2.0 * 1609.34;
        // Fits the drawn radar diameter across the view width in Web Mercator, where one pixel
        // covers 156543.03392 m × cos(lat) at zoom 0. Example: w=1080, pixelRangeMi=10, lat 39
        // (cos≈0.777) gives a diameter of 32186.8 m and scale≈4081, so log2≈12.
        double scale = cosLat * 156543.03392 * w / diameterMeters;
        // The page's aim() clamps z again to [2..12], so values above 12 reach the map as 12.
        int wantZoom = (int) Math.round(Math.max(2.0, Math.min(18.0, Math.log(scale) / Math.log(2.0))));

        // One JS call for visibility, zoom and pan.
        // setMode defined in HTML: mode 0=hide, 1=satellite
        final String js = String.format(java.util.Locale.US,
            "if(window.setMode){setMode(%d,%.6f,%.6f,%d);}",
            mode, aimLat, aimLon, wantZoom);

        try {
            // A null callback discards the script's result. If the page has not booted, the
            // pending aim is held in __pending.
            webView.getClass().getMethod("evaluateJavascript",
                String.class, Class.forName("android.webkit.ValueCallback"))
                .invoke(webView, js, null);
            // Ensure visibility is set (belt-and-suspenders in case setMode didn't fire)
            Class.forName("android.view.View").getMethod("setVisibility", int.class)
                .invoke(webView, 0 /* VISIBLE */);
        } catch (Throwable ignored) {}
    }
}
