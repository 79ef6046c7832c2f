package com.calbevex.compassdot;

/**
 * Messages posted on the default EventBus.
 */
public class EventBusMSG {

    /** A new GPS fix is available from {@link GPSApplication#getCurrentLocationExtended()}. */
    public static final int UPDATE_FIX = 4;

    public static class MessageEvent {
        public final int currentEvent;

        public MessageEvent(int currentEvent) {
            this.currentEvent = currentEvent;
        }
    }
}
