/*
 * Forwards arming to RecenterBtnInit, and turns any exception from its adjust check into false, so
 * a recenter request is refused instead of thrown.
 */
package com.calbevex.compassdot.horizon;

public final class RecenterPanGate {

    private RecenterPanGate() {}

    public static void armOnEntry() {
        RecenterBtnInit.armOnEntry();
    }

    public static boolean gate(boolean want) {
        try { return RecenterBtnInit.adjust(want); }
        catch (Throwable t) { return false; }
    }
}
