/*
 * Draws a rounded "Center" button onto a GliderRadarView canvas and adds a padded tap area to the
 * view's hit list, reaching the view's private fields and its nested HitRect class through
 * reflection. initRefl resolves those handles once, then draw lays out the button, writes its
 * bounds into the view's own centerBtnRect, picks paints from the static panX/panY pan state, and
 * appends the hit entry.
 */
package com.calbevex.compassdot.horizon;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * MapsCenterBtn — paints the "⌖ Center" button on GliderRadarView's
 * overlay via reflection. Which variant is shown depends on
 * GliderRadarView.panX/panY; this class only draws the button (with
 * yellow paints when the map is panned) and registers it into hitRects.
 */
public final class MapsCenterBtn {

    private MapsCenterBtn() {}

    /**
     * Paints used only while the map is panned; the static block below sets their style, colour
     * and text size.
     */
    private static final Paint YELLOW_FILL = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint YELLOW_STROKE = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint YELLOW_TEXT = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Filled by initRefl; once FLD_CENTER_RECT is non-null, later initRefl calls return
     * immediately.
     */
    private static Field FLD_CENTER_RECT;
    private static Field FLD_HITRECTS;
    private static Field FLD_GO_FILL;
    private static Field FLD_GO_STROKE;
    private static Field FLD_GO_TEXT;
    private static Constructor<?> CTOR_HITRECT;

    static {
        YELLOW_FILL.setStyle(Paint.Style.FILL);
        YELLOW_FILL.setColor(0xFFFFD700);
        YELLOW_STROKE.setStyle(Paint.Style.STROKE);
        YELLOW_STROKE.setStrokeWidth(3f);
        YELLOW_STROKE.setColor(0xFF000000);
        YELLOW_TEXT.setColor(0xFF000000);
        YELLOW_TEXT.setTextSize(28f);
        YELLOW_TEXT.setFakeBoldText(true);
    }

    /**
     * Synchronized so that concurrent first draws do not resolve the handles at the same time.
     */
    private static synchronized void initRefl() throws Exception {
        if (FLD_CENTER_RECT != null) return;
        FLD_CENTER_RECT = GliderRadarView.class.getDeclaredField("centerBtnRect");
        FLD_CENTER_RECT.setAccessible(true);
        FLD_HITRECTS = GliderRadarView.class.getDeclaredField("hitRects");
        FLD_HITRECTS.setAccessible(true);
        FLD_GO_FILL = GliderRadarView.class.getDeclaredField("goToBtnFill");
        FLD_GO_FILL.setAccessible(true);
        FLD_GO_STROKE = GliderRadarView.class.getDeclaredField("goToBtnStroke");
        FLD_GO_STROKE.setAccessible(true);
        FLD_GO_TEXT = GliderRadarView.class.getDeclaredField("goToBtnText");
        FLD_GO_TEXT.setAccessible(true);
        // HitRect is a nested class, so it is loaded by its binary name with '$'; its constructor
        // takes four bounds, a String and an int.
        Class<?> hitRectCls = Class.forName(
                "com.calbevex.compassdot.horizon.GliderRadarView$HitRect");
        CTOR_HITRECT = hitRectCls.getDeclaredConstructor(
                float.class, float.class, float.class, float.class,
                String.class, int.class);
        CTOR_HITRECT.setAccessible(true);
    }

    /**
     * Paint the "⌖ Center" button on the supplied polarView canvas and
     * register its HitRect. Does nothing if the view or canvas is null;
     * any reflection failure is swallowed.
     */
    public static void draw(GliderRadarView polarView, Canvas canvas,
                            int polarH, int navH) {
        if (polarView == null || canvas == null) return;
        try {
            initRefl();
            float btnLeft = 16f;
            float btnH = 52f;
            // The button sits 76 px above navH, which is 16 + 52 + 8. For navH = 800, btnBottom =
            // 724 and btnTop = 672.
            float btnBottom = navH - 16f - 52f - 8f;
            float btnTop = btnBottom - btnH;
            float btnRight = 146f;
            // A panned map shows the wider yellow "Re-Center" variant.
            boolean panMoved = (GliderRadarView.panX != 0 || GliderRadarView.panY != 0);
            String btnLabel = panMoved ? "Re-Center" : "⌖  Center";
            // The wider right edge leaves room for the longer "Re-Center" label.
            if (panMoved) btnRight = 178.5f;
            // Updates the view's existing RectF in place, so the view keeps the bounds that were
            // drawn; a null field throws and is caught below.
            RectF btnRect = (RectF) FLD_CENTER_RECT.get(polarView);
            btnRect.set(btnLeft, btnTop, btnRight, btnBottom);
            Paint fillPaint = panMoved ? YELLOW_FILL
                    : (Paint) FLD_GO_FILL.get(polarView);
            Paint strokePaint = panMoved ? YELLOW_STROKE
                    : (Paint) FLD_GO_STROKE.get(polarView);
            Paint textPaint = panMoved ? YELLOW_TEXT
                    : (Paint) FLD_GO_TEXT.get(polarView);
            canvas.drawRoundRect(btnRect, 14f, 14f, fillPaint);
            canvas.drawRoundRect(btnRect, 14f, 14f, strokePaint);
            float textX = panMoved ? (btnLeft + 12f) : (btnLeft + 65f);
            float textY = panMoved ? (btnBottom - 14f) : (btnBottom - 18f);
            canvas.drawText(btnLabel, textX, textY, textPaint);
            @SuppressWarnings("unchecked")
            ArrayList<Object> hits = (ArrayList<Object>) FLD_HITRECTS.get(polarView);
            // The tap area extends 8 px past each edge: 8..154 by 664..732 for the centred case
            // with navH = 800. A failure here still leaves the button painted.
            hits.add(CTOR_HITRECT.newInstance(
                    btnLeft - 8f, btnTop - 8f,
                    btnRight + 8f, btnBottom + 8f,
                    "", 7));
        } catch (Throwable ignored) {}
    }
}
