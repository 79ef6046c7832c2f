/*
 * Opens the Weather View at a fix of 46.5, 7.9 and checks, through Robolectric's WebView shadow,
 * what its WebView loads and what its info text shows. Views are found by position in the content
 * root: child 0 is the WebView and child 1 the info text. Buttons are found by their label among
 * the root's children. Several checks fetch the same Open-Meteo forecast the page or the activity
 * uses and compare its values with what is shown. The last test opens the radar map instead and
 * checks the Windy cloud overlay placed under it.
 */
package com.calbevex.compassdot.horizon;

import static com.calbevex.compassdot.activities.AppStartTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.Device;
import standin.StandIns;

/** Weather View as the Functions menu opens it, at a GPS fix. */
@RunWith(RobolectricTestRunner.class)
public class WeatherActivityTest {

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.ensureStarted();
    }

    private static WeatherActivity open() {
        Application app = RuntimeEnvironment.getApplication();
        Device.install(app);
        Device.fix(app, 46.5, 7.9, 1500, 0f, 0f);
        // Runs posted work so the fix is delivered before the activity is built.
        shadowOf(Looper.getMainLooper()).idle();
        return Robolectric.buildActivity(WeatherActivity.class).setup().get();
    }

    private static ViewGroup root(WeatherActivity a) {
        // The content frame's first child is the activity's own root layout.
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static View button(WeatherActivity a, String text) {
        ViewGroup root = root(a);
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            // Only direct children are searched; contentEquals compares the label as a
            // CharSequence, so styled text still matches.
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        }
        throw new AssertionError("no " + text);
    }

    private static TextView layerLabel(WeatherActivity a) throws Exception {
        // layerLabel is private, so it is read by reflection.
        java.lang.reflect.Field f = WeatherActivity.class.getDeclaredField("layerLabel");
        f.setAccessible(true);
        return (TextView) f.get(a);
    }

    private static JSONObject get(String url) throws Exception {
        // Reads the whole response and parses it as one JSON object; a failed request throws and
        // fails the test.
        try (InputStream in = new URL(url).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void pickedLayerGoesIntoTheMapUrlAndTheLabel() throws Exception {
        WeatherActivity a = open();
        ShadowWebView web = shadowOf((WebView) root(a).getChildAt(0));
        String url = web.getLastLoadedUrl();
        // Coordinates enter the URL with three decimals, and the first load is the surface wind
        // layer.
        assertTrue(url, url.contains("lat=46.500&lon=7.900") && url.contains("level=surface") && url.contains("overlay=wind"));
        assertEquals("Wind", layerLabel(a).getText().toString());

        button(a, "Layers").performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // picker rows: Wind, Gusts, Thermals Timing, Clouds, Thermals, Rain, ...
        assertEquals("Thermals", picker.getListView().getAdapter().getItem(4));
        // Row 5, one after Thermals, is Rain.
        shadowOf(picker).clickOnItem(5);
        url = web.getLastLoadedUrl();
        assertTrue(url, url.contains("overlay=rain") && url.contains("level=surface"));
        assertEquals("Rain", layerLabel(a).getText().toString());
        java.lang.reflect.Field relief = WeatherMemoryRelief.class.getDeclaredField("installed");
        relief.setAccessible(true);
        // After the layer change the static installed flag is true.
        assertTrue(relief.getBoolean(null));
    }

    @Test
    public void skewTPageHidesTheOtherViewsAndBackRestoresThem() throws Exception {
        WeatherActivity a = open();
        WebView wv = (WebView) root(a).getChildAt(0);
        View info = root(a).getChildAt(1);
        button(a, "Skew-T").performClick();

        ShadowWebView.LoadDataWithBaseURL page = shadowOf(wv).getLastLoadDataWithBaseURL();
        // The Skew-T page is loaded as HTML with the forecast host as base URL and builds its own
        // forecast request.
        assertEquals("https://api.open-meteo.com/", page.baseUrl);
        assertTrue(page.data.contains("var URL='https://api.open-meteo.com/v1/forecast?latitude=46.5&longitude=7.9"
                + "&hourly=temperature_2m,dewpoint_2m,surface_pressure,temperature_1000hPa"));
        assertTrue(page.data.contains("&models=gfs_seamless&forecast_days=2&temperature_unit=celsius&windspeed_unit=kn'"));
        // the request the page's script makes is answered with the series it draws
        int u = page.data.indexOf("var URL='") + 9;
        JSONObject hourly = get(page.data.substring(u, page.data.indexOf('\'', u))).getJSONObject("hourly");
        // forecast_days=2 gives 48 hourly values per series.
        assertEquals(48, hourly.getJSONArray("time").length());
        assertEquals(48, hourly.getJSONArray("windspeed_700hPa").length());
        assertEquals(48, hourly.getJSONArray("cloudcover_850hPa").length());
        // While Skew-T is shown, the info text and its own button are hidden; the WebView and
        // Layers stay.
        assertEquals(View.GONE, info.getVisibility());
        assertEquals(View.GONE, button(a, "Skew-T").getVisibility());
        assertEquals(View.VISIBLE, wv.getVisibility());
        assertEquals(View.VISIBLE, button(a, "Layers").getVisibility());

        // Back first leaves the Skew-T page: views return, the wind map loads again and the
        // activity stays open.
        a.onBackPressed();
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals(View.VISIBLE, button(a, "Skew-T").getVisibility());
        assertTrue(shadowOf(wv).getLastLoadedUrl().contains("overlay=wind"));
        assertTrue(!a.isFinishing());
    }

    @Test
    public void windsAloftTableComesFromTheForecastAndALevelLinkSetsTheWindAndTheMapLevel() throws Exception {
        WeatherActivity a = open();
        TextView info = (TextView) root(a).getChildAt(1);
        // Waits for the forecast to arrive and fill the table.
        await(() -> info.getText().toString().contains("10K ft"));

        // Hour of the day in UTC: milliseconds since the epoch / 3 600 000, mod 24; this indexes
        // the hourly arrays of a one-day forecast given in GMT, Open-Meteo's default.
        int hour = (int) (System.currentTimeMillis() / 3600000L % 24);
        JSONObject h = get("https://api.open-meteo.com/v1/forecast?latitude=46.5&longitude=7.9"
                + "&hourly=wind_speed_700hPa,wind_direction_700hPa&wind_speed_unit=kn&forecast_days=1").getJSONObject("hourly");
        int kn = (int) Math.round(h.getJSONArray("wind_speed_700hPa").getDouble(hour));
        int deg = (int) Math.round(h.getJSONArray("wind_direction_700hPa").getDouble(hour));
        String text = info.getText().toString();
        // The 700 hPa wind is the row labelled 10K ft, rounded to whole knots and degrees.
        assertTrue(text, text.contains("10K ft: " + kn + " kn @ " + deg + "\u00B0"));

        Spanned sp = (Spanned) info.getText();
        int at = text.indexOf("10K ft");
        // The span covering the row's first character is its link; exactly one is expected.
        ClickableSpan[] links = sp.getSpans(at, at + 1, ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(info);
        // After the click the wind adjustment returns the row's speed and direction, and the map
        // moves to level 700h.
        assertEquals(kn, WeatherWindAltitude.adjustKn(0));
        assertEquals(deg, WeatherWindAltitude.adjustDeg(0));
        WebView wv = (WebView) root(a).getChildAt(0);
        String url = shadowOf(wv).getLastLoadedUrl();
        assertTrue(url, url.contains("level=700h") && url.contains("overlay=wind"));
    }

    @Test
    public void thermalsTimingShowsTheComputedGridAndSwitchesDay() throws Exception {
        WeatherActivity a = open();
        WebView wv = (WebView) root(a).getChildAt(0);
        button(a, "Layers").performClick();
        // Row 2 is Thermals Timing.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        await(() -> shadowOf(wv).getLastLoadDataWithBaseURL().data.contains("Cloud base ft"));

        String page = shadowOf(wv).getLastLoadDataWithBaseURL().data;
        // the stand-in's site at this place: 1500 m, Europe/Zurich
        assertTrue(page, page.contains("(Europe/Zurich) ground 4921 ft MSL"));
        // Today is marked on, and tiday:N links pick the day.
        assertTrue(page.contains("<a href='tiday:0' class=on>Today</a><a href='tiday:1'>Tomorrow</a>"));
        assertTrue(page.contains("<a href='tiloc:0'>Edit Location</a>"));
        assertEquals("Thermals Timing", layerLabel(a).getText().toString());
        assertEquals(View.VISIBLE, layerLabel(a).getVisibility());
        assertEquals(View.GONE, root(a).getChildAt(1).getVisibility());

        // true means the activity handles the link itself rather than the WebView following it.
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "tiday:1"));
        await(() -> shadowOf(wv).getLastLoadDataWithBaseURL().data.contains("class=on>Tomorrow"));
        assertTrue(shadowOf(wv).getLastLoadDataWithBaseURL().data.contains("Cloud base ft"));

        // the place link opens the place picker
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "tiloc:1"));
        assertEquals("Edit Location", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void cloudsUnderTheRadarAreAimedNorthWhenTheMapIsPannedDown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.install(app);
        // attached is private and static, so it is reset by reflection.
        Field attached = WindyOverlay.class.getDeclaredField("attached");
        attached.setAccessible(true);
        attached.set(null, false);   // the overlay attaches once per process: this test's map is that first one
        GliderListActivity map = Robolectric.buildActivity(GliderListActivity.class).setup().get();
        GliderRadarView radar = map.radar;
        radar.setMyPose(46.5, 7.9, 0f, 1500);
        shadowOf(Looper.getMainLooper()).idle();
        // The cloud WebView is the first child of the radar's parent, so it lies under the radar.
        WebView clouds = (WebView) ((ViewGroup) radar.getParent()).getChildAt(0);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(clouds).getLastLoadDataWithBaseURL();
        assertEquals("https://api.windy.com/", page.baseUrl);
        assertTrue(page.data.contains("key:'YOUR_WINDY_API_KEY'"));

        // own position drawn below the centre: the centre, and the clouds, lie north of it
        boolean northUp = GliderRadarView.northUp;
        GliderRadarView.northUp = true;
        // panY 200 draws own position 200 px below the centre, so the map centre lies north of it.
        GliderRadarView.panY = 200f;
        WindyOverlay.cycleMode();
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(clouds).getLastEvaluatedJavascript();
        // The evaluated script holds setMode(mode,lat,lon); 8 is the length of "setMode(".
        String[] args = js.substring(js.indexOf("setMode(") + 8, js.indexOf(");}")).split(",");
        assertEquals("1", args[0]);
        // The centre's latitude is north of 46.5 and its longitude unchanged, as a purely vertical
        // pan in North Up gives.
        assertTrue(js, Double.parseDouble(args[1]) > 46.5);
        assertEquals(7.9, Double.parseDouble(args[2]), 1e-6);
        assertEquals(View.VISIBLE, clouds.getVisibility());
        // These statics outlive the test, so they are put back for later ones.
        GliderRadarView.panY = 0f;
        GliderRadarView.northUp = northUp;
    }
}
