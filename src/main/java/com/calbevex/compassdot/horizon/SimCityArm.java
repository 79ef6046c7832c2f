package com.calbevex.compassdot.horizon;

//
// SimCityArm
//
// One-shot armed flag: set by arm(), cleared by disarm() or consumeArmed().
//
public final class SimCityArm {
    /**
     * volatile together with synchronized methods keeps every caller seeing the latest flag.
     */
    private static volatile boolean armed = false;
    private SimCityArm() {}
    public static synchronized void arm()    { armed = true;       }
    public static synchronized void disarm() { armed = false;      }
    public static synchronized boolean isArmed() { return armed;   }
    // Read and clear atomically. Returns true if was armed before clear.
    public static synchronized boolean consumeArmed() {
        boolean was = armed; armed = false; return was;
    }
}
