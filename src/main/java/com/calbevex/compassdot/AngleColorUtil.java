/*
 * Maps readings to display colours. Tilt angles are compared by magnitude against a flat band and
 * against the opposite tilt, and a vario value is compared against fixed thresholds.
 */
package com.calbevex.compassdot;

import android.graphics.Color;

public class AngleColorUtil {
    private static final int GREEN_COLOR = Color.GREEN;
    private static final int RED_COLOR = Color.RED;
    private static final int DEFAULT_COLOR = Color.parseColor("#FDBF2D");
    private static final int ORANGE_COLOR = Color.parseColor("#FFA500");
    private static final int WHITE_COLOR = Color.WHITE;

    public static int getAngleColor(float tiltAngle, float oppositeTiltAngle) {
        tiltAngle = Math.abs(tiltAngle);
        oppositeTiltAngle = Math.abs(oppositeTiltAngle);

        // Worked cases: a tilt of 1.5 gives green, and 15 gives the default colour. A tilt of 25
        // against an opposite of 24 is within ±2 and gives green, while against an opposite of 30
        // it gives red. The final return is reached only when a comparison involves NaN.
        if (tiltAngle <= 2) {
            return GREEN_COLOR;
        } else if (tiltAngle < 21) {
            return DEFAULT_COLOR;
        } else if (tiltAngle >= oppositeTiltAngle - 2 && tiltAngle <= oppositeTiltAngle + 2) {
            return GREEN_COLOR;
        } else if (tiltAngle < oppositeTiltAngle - 2 || tiltAngle > oppositeTiltAngle + 2) {
            return RED_COLOR;
        }

        return DEFAULT_COLOR;
    }

    public static int getVarioColor(double varioValue) {
        // From -0.3 to 0.3 gives white, above 0.3 gives green, from -3 up to just under -0.3 gives
        // orange, and -3 or below gives red.
        if (varioValue >= -0.3 && varioValue <= 0.3) {
            return WHITE_COLOR;
        } else if (varioValue > 0) {
            return GREEN_COLOR;
        } else if (varioValue < 0 && varioValue > -3) {
            return ORANGE_COLOR;
        } else {
            return RED_COLOR;
        }
    }
}
