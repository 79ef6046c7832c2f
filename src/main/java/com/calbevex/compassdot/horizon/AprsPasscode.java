package com.calbevex.compassdot.horizon;

import java.util.Locale;

/** The APRS-IS passcode of a callsign. */
public final class AprsPasscode {
    private AprsPasscode() {}

    /** The standard hash over the callsign's characters (without SSID), upper case. */
    public static int forCallsign(String callsign) {
        String call = callsign.split("-")[0].toUpperCase(Locale.US);
        int hash = 0x73e2;
        for (int i = 0; i < call.length(); i += 2) {
            hash ^= call.charAt(i) << 8;
            if (i + 1 < call.length()) hash ^= call.charAt(i + 1);
        }
        return hash & 0x7fff;
    }
}
