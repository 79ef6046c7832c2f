/*
 * Copies wind values into an activity's fields by reflection. refresh() remembers the activity
 * weakly and finds the nearest class in its hierarchy whose simple name is MainActivity. It passes
 * that class's altitude field to WindByElevation1 when the value is not NaN and is above -1000,
 * then runs writeS2F. pushFromLastKnownActivity() repeats only the write, for the remembered
 * activity, if it has not been collected. writeS2F takes wind speed and from-direction from
 * WindByElevation1, stores them in s2fWindSpeed and s2fwindFrom, and passes the direction to
 * WindArrow.publishWindFrom.
 */
package com.calbevex.compassdot.horizon;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class S2FShim {
  /**
   * A weak reference, so remembering the last activity does not keep it from being
   * garbage-collected.
   */
  private static volatile WeakReference<Activity> LAST_MA;
  private S2FShim(){}

  public static void refresh(Activity a) {
    if (a == null) return;
    LAST_MA = new WeakReference<>(a);

    try {
      Class<?> main = a.getClass();
      while (main != null && !"MainActivity".equals(main.getSimpleName())) main = main.getSuperclass();
      if (main == null) return;

      try {
        Field fAlt = main.getDeclaredField("altitude");
        fAlt.setAccessible(true);
        float altFt = fAlt.getFloat(a);
        if (!Float.isNaN(altFt) && altFt > -1000f) WindByElevation1.publishAltFt(altFt);
      } catch (NoSuchFieldException ignore) {
        // no altitude field: skip publishing altitude
      }

      writeS2F(a, main);
    } catch (Throwable ignore) {}
  }

  public static void pushFromLastKnownActivity() {
    WeakReference<Activity> ref = LAST_MA;
    Activity a = (ref == null) ? null : ref.get();
    if (a == null) return;
    try {
      Class<?> main = a.getClass();
      while (main != null && !"MainActivity".equals(main.getSimpleName())) main = main.getSuperclass();
      if (main == null) return;
      writeS2F(a, main);
    } catch (Throwable ignore) {}
  }

  private static void writeS2F(Activity a, Class<?> main) {
    int wsKn  = WindByElevation1.getWindSpeedKnAtCurrentAlt(a);
    int wdDeg = WindByElevation1.getWindFromDegAtCurrentAlt(a);

    // Each of the three writes is caught separately, so a missing field or method skips only that
    // step.
    try {
      Field fS = main.getDeclaredField("s2fWindSpeed");
      fS.setAccessible(true);
      fS.setInt(a, wsKn);
    } catch (Throwable ignore) {}

    try {
      Field fD = main.getDeclaredField("s2fwindFrom");
      fD.setAccessible(true);
      fD.setInt(a, wdDeg);
    } catch (Throwable ignore) {}

    try {
      Class<?> arrowCls = Class.forName("com.calbevex.compassdot.horizon.WindArrow");
      Method m = arrowCls.getMethod("publishWindFrom", int.class);
      m.invoke(null, wdDeg);
    } catch (Throwable ignore) {}
  }
}
