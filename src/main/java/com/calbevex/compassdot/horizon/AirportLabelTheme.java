package com.calbevex.compassdot.horizon;

/**
 * Airport marker colour lookup. Currently a pass-through.
 */
public final class AirportLabelTheme {

    /**
     * Holds only static helpers, so the private constructor keeps it from being created.
     */
    private AirportLabelTheme() { /* no instantiation */ }

    /**
     * Returns its input unchanged.
     *
     * @param airportType colour / type value supplied by the caller.
     * @return the same value.
     */
    public static int colorFor(int airportType) {
        // No mapping is applied: the caller's value is returned as the colour, so any int passes
        // through as is.
        return airportType;
    }
}
