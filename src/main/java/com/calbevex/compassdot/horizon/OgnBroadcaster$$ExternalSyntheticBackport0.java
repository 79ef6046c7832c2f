/*
 * Declares an empty final class with no fields or methods.
 */
package com.calbevex.compassdot.horizon;

public final class OgnBroadcaster$$ExternalSyntheticBackport0 {}
