package com.calbevex.compassdot.horizon;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.calbevex.compassdot.GPSApplication;
import com.calbevex.compassdot.LocationExtended;

import java.util.Locale;

/**
 * Weather View: the weather map (a web page whose URL carries overlay= and level=) for the
 * current position, a layer picker, the winds-aloft panel whose level links switch the map
 * level, the Skew-T page and the Thermals Timing layer. The WebView and the other views share
 * one root, whose last child (the layer button) stays shown while a full-screen page is up.
 */
public class WeatherActivity extends AppCompatActivity {

    private static final String MAP_PAGE = "https://embed.windy.com/embed2.html";
    /** Position shown before the first GPS fix. */
    private static final double NO_FIX_LAT = 39, NO_FIX_LON = -95;

    /** Underlying layers (the picker order comes from ThermalsLayer). */
    private static final String[] LABELS = ThermalsLayer.appendLabel(new String[] {
            "Wind", "Gusts", "Clouds", "Rain", "Temperature", "Cloud Base", "CAPE", "Thunderstorms", "Visibility"});
    /**
     * Must stay index-aligned with LABELS; showLayer reads both with the same index.
     */
    private static final String[] OVERLAYS = ThermalsLayer.appendOverlay(new String[] {
            "wind", "gust", "clouds", "rain", "temp", "cbase", "cape", "thunder", "visibility"});

    private WebView web;
    private TextView info;
    /** Name of the layer shown; read by ThermalIntensityChrome through reflection. */
    private TextView layerLabel;
    private double lat, lon;
    /** The map's URL as last shown (with the level the level links chose) and its layer. */
    private String mapUrl;
    private int mapLayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WeatherMemoryRelief.installOnce(this);

        LocationExtended here = GPSApplication.getInstance().getCurrentLocationExtended();
        // A missing location or NaN coordinates fall back to the no-fix position below.
        lat = here != null ? here.getLatitude() : Double.NaN;
        lon = here != null ? here.getLongitude() : Double.NaN;
        if (Double.isNaN(lat) || Double.isNaN(lon)) { lat = NO_FIX_LAT; lon = NO_FIX_LON; }

        FrameLayout root = new FrameLayout(this);
        web = new WebView(this);
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient());
        // -1 is MATCH_PARENT and -2 WRAP_CONTENT in these layout params.
        root.addView(web, new FrameLayout.LayoutParams(-1, -1));

        info = new TextView(this);
        info.setTextColor(Color.WHITE);
        info.setTypeface(android.graphics.Typeface.MONOSPACE);
        info.setTextSize(11f);
        info.setBackgroundColor(0xE000008B);
        root.addView(info, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

        layerLabel = new TextView(this);
        layerLabel.setTextColor(Color.WHITE);
        layerLabel.setBackgroundColor(0xC0000000);
        layerLabel.setPadding(12, 4, 12, 4);
        root.addView(layerLabel, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL));

        Button skewT = new Button(this);
        skewT.setText("Skew-T");
        skewT.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showSkewT(); }
        });
        root.addView(skewT, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.LEFT));

        Button functions = new Button(this);
        functions.setText("Functions");
        functions.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { FunctionsPopupHelper.show(WeatherActivity.this, true); }
        });
        root.addView(functions, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_VERTICAL | Gravity.RIGHT));

        // Last child: SkewTOverlayHider never hides it, so a layer can be picked from any page.
        Button layers = new Button(this);
        layers.setText("Layers");
        layers.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { pickLayer(); }
        });
        // Any view added after this one would become the last child and take its place.
        root.addView(layers, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.RIGHT));
        setContentView(root);

        // Starts at the surface level and the first overlay. Locale.US keeps "." as the decimal
        // separator in the coordinates.
        mapUrl = String.format(Locale.US, MAP_PAGE + "?lat=%.3f&lon=%.3f&zoom=8&level=surface&overlay=%s"
                + "&marker=true&metricWind=kt", lat, lon, OVERLAYS[0]);
        // web has no URL yet, so keepMapUrl leaves the URL built above in place.
        showLayer(0);

        WindsAloftPlaceholder.show(info, "");
        // The placeholder goes up first so the panel is not empty while the fetch runs.
        WindsAloftFetcher.fetch(this, info, lat, lon, "");
    }

    private void pickLayer() {
        WeatherPickerCompact.show(this, "Layer", ThermalsLayer.visibleLabels(LABELS), null,
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        // Picker positions are not underlying indices, since ThermalsLayer decides
                        // which labels the picker shows.
                        showLayer(ThermalsLayer.pickerToUnderlying(which));
                    }
                });
    }

    /** Shows layer u: Thermals Timing as its own page, any other as the map's overlay. */
    private void showLayer(int u) {
        layerLabel.setText(LABELS[u]);
        // The Thermals Timing layer leaves mapLayer unchanged, so Back returns to the last map
        // overlay.
        if (ThermalsLayer.OVERLAY_TI.equals(OVERLAYS[u])) {
            // Runs before the page is replaced, while web still shows the map and its current
            // level.
            keepMapUrl();
            ThermalIntensityPage.load(web, lat, lon);
            ThermalIntensityChrome.apply(this);
            return;
        }
        // Restores the views hidden for a full-screen page before the map comes back.
        SkewTOverlayHider.apply(this, false);
        keepMapUrl();
        mapLayer = u;
        // Only the overlay= value is replaced; position, zoom and the kept level stay as they are.
        mapUrl = mapUrl.replaceFirst("overlay=[^&]*", "overlay=" + OVERLAYS[u]);
        web.loadUrl(mapUrl);
    }

    private void showSkewT() {
        keepMapUrl();
        SkewTOverlayHider.apply(this, true);
        SkewTPage.load(web, lat, lon, "gfs");
    }

    /** Keeps the level a level link switched the map to (WindLevelSwitcher rewrites the URL). */
    private void keepMapUrl() {
        String u = web.getUrl();
        if (u != null && u.startsWith(MAP_PAGE)) mapUrl = u;
    }

    @Override
    public void onBackPressed() {
        // Back from the Skew-T or Thermals Timing page returns to the map with the views restored.
        String u = web.getUrl();
        // On a full-screen page, or with no URL yet, Back shows the map again; only from the map
        // does it close the activity.
        if (SkewTOverlayHider.active || u == null || !u.startsWith(MAP_PAGE)) {
            showLayer(mapLayer);
            return;
        }
        super.onBackPressed();
    }
}
