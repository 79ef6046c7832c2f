package com.calbevex.compassdot.horizon;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Controle da simulacao de voo (modo SIM) da GliderListActivity.
 *
 * Todo acesso a GliderListActivity, GliderRadarView, AirportOverlayView e
 * as demais classes da simulacao e feito via reflexao, sem referencias
 * diretas a classes/campos. Os campos da GliderListActivity sao
 * resolvidos hierarquia acima a partir da classe concreta.
 * Toda a API publica e estatica.
 */
public final class SimControl {

  private static final String TAG = "SimControl";

  /** 5000 ft em metros, somados a elevacao do aeroporto. */
  private static final double FT5000_M = 1524.0;

  /** Raio maximo (m) da varredura planetaria em getNearbyForRadar. */
  private static final double EARTH_SPAN_M = 40_000_000.0;

  private SimControl() {
  }

  /**
   * Se a sim estiver ativa, volta myLat/myLon para a posicao real (quando
   * valida) e desliga a sim.
   */
  public static void preApply(Object activity) {
    if (activity == null) {
      return;
    }
    try {
      Class<?> gla = findGLA(activity.getClass());
      if (gla == null) {
        return;
      }
      if (!getBool(gla, activity, "simActive")) {
        return;
      }
      double rLat = getDbl(gla, activity, "realLat");
      double rLon = getDbl(gla, activity, "realLon");
      // A 0.0 on either axis is treated as "never saved", so a real position on the equator or the
      // prime meridian is not restored. In that case simActive is still cleared and myLat/myLon
      // keep the SIM values.
      if (!Double.isNaN(rLat) && !Double.isNaN(rLon)
          && rLat != 0.0 && rLon != 0.0) {
        setDbl(gla, activity, "myLat", rLat);
        setDbl(gla, activity, "myLon", rLon);
      }
      setBool(gla, activity, "simActive", false);
    } catch (Throwable tt) {
      Log.e(TAG, "preApply", tt);
    }
  }

  /**
   * Le o fix mais recente do LocationManager e volta altitude e posicao
   * (myLat/myLon/realLat/realLon) para o proprio aviao, com OwnAltStash
   * como fallback da altitude; depois atualiza o radar.
   */
  public static void restoreAlt(Object radarView) {
    if (radarView == null) {
      return;
    }
    try {
      Class<?> gla = findGLA(radarView.getClass());
      if (gla == null) {
        return;
      }
      // The Activity is only obtained when the object passed is itself an Activity; a View gives a
      // null Activity, so there is no fresh fix and the altitude comes only from OwnAltStash.
      Activity a = radarView instanceof Activity ? (Activity) radarView : null;
      Location fresh = getFreshLocation(a);
      double altM = Double.NaN;
      double lat = Double.NaN;
      double lon = Double.NaN;
      if (fresh != null) {
        if (fresh.hasAltitude()) {
          altM = fresh.getAltitude();
        }
        lat = fresh.getLatitude();
        lon = fresh.getLongitude();
      }
      if (Double.isNaN(altM)) {
        // Fallback used when the fix has no altitude or no fix exists. If OwnAltStash also returns
        // NaN, myAltM is left unchanged.
        altM = OwnAltStash.getM();
      }
      // Restaura a altitude do proprio aviao, se conhecida.
      if (!Double.isNaN(altM)) {
        setDbl(gla, radarView, "myAltM", altM);
      }
      // Volta a posicao/projecao para os dados reais do fix novo.
      if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
        setDbl(gla, radarView, "myLat", lat);
        setDbl(gla, radarView, "myLon", lon);
        setDbl(gla, radarView, "realLat", lat);
        setDbl(gla, radarView, "realLon", lon);
      }
      // refreshRadar reads myLat/myLon/myAltM back from the fields, so it must run after the
      // setDbl calls above.
      refreshRadar(gla, radarView);
    } catch (Throwable tt) {
      Log.e(TAG, "restoreAlt", tt);
    }
  }

  /**
   * Acha o aeroporto pelo id e move a simulacao para ele, 5000 ft acima
   * da elevacao. Se o aeroporto ainda nao for achado, tenta de novo em
   * 250 ms.
   */
  public static void applyAirport(Object radarView, String airportId) {
    // Toast na ENTRADA, antes de qualquer coisa que possa falhar.
    try {
      toast(radarView, "SIM: applyAirport entry id=" + airportId);
    } catch (Throwable tt) {
      // sem activity/context, segue calado
    }
    try {
      if (radarView == null || airportId == null || airportId.isEmpty()) {
        toast(radarView, "SIM: airport id missing");
        return;
      }
      // radarView must be a View; otherwise the ClassCastException falls into the outer catch and
      // becomes a toast (which is silent for a non-View).
      Context ctx = ((View) radarView).getContext();
      Object apt = lookupAirport(ctx, airportId);
      if (apt != null) {
        applyApt(radarView, airportId, apt);
        return;
      }
      // Aeroporto nao achado: reagenda o mesmo caminho em 250 ms.
      try {
        // Single retry on the main looper after 250 ms, for when the airport base is not loaded
        // yet on the first lookup. A second miss only shows a toast, with no further retries.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
          @Override public void run() {
            // The Runnable captures radarView and airportId, so they must stay effectively final;
            // the context is read again from the view when the retry runs.
            Object apt2 = lookupAirport(((View) radarView).getContext(), airportId);
            if (apt2 == null) {
              toast(radarView, "SIM: airport " + airportId + " not found in DB");
              return;
            }
            applyApt(radarView, airportId, apt2);
          }
        }, 250L);
      } catch (Throwable postEx) {
        toast(radarView, "SIM: airport " + airportId + " not found in DB");
      }
    } catch (Throwable tt) {
      Log.e(TAG, "applyAirport", tt);
      toast(radarView, "SimControl: " + tt.getClass().getSimpleName()
          + " " + tt.getMessage());
    }
  }

  /** Continuacao do applyAirport: aplica a pose do aeroporto achado. */
  private static void applyApt(Object radarView, String airportId, Object apt) {
    try {
      View root = (View) radarView;
      Context ctx = root.getContext();
      Activity a = findActivity(ctx);
      if (a == null) {
        toast(radarView, "SIM: no activity");
        return;
      }
      Class<?> gla = findGLA(a.getClass());
      if (gla == null) {
        toast(radarView, "SIM: not GliderListActivity");
        return;
      }
      double aLat;
      double aLon;
      double aElevM;
      String aId;
      String aName;
      try {
        Class<?> ac = apt.getClass();
        aLat = ((Number) ac.getField("lat").get(apt)).doubleValue();
        aLon = ((Number) ac.getField("lon").get(apt)).doubleValue();
        aElevM = ((Number) ac.getField("elev").get(apt)).doubleValue() * 0.3048; // ft
        Object oId = ac.getField("id").get(apt);
        Object oName = ac.getField("name").get(apt);
        aId = oId != null ? oId.toString() : airportId;
        aName = oName != null && !oName.toString().isEmpty()
            ? oName.toString()
            : aId;
      } catch (Throwable tt) {
        toast(radarView, "SIM apt fields: " + tt.getClass().getSimpleName()
            + " " + tt.getMessage());
        Log.e(TAG, "apt fields", tt);
        return;
      }
      // Example: elevation 1000 ft (304.8 m) gives 304.8 + 1524 = 1828.8 m, that is about
      // 5000 ft above the ground.
      double altM = aElevM + FT5000_M;
      // 1) Guarda a posicao real; se a sim ja estava ativa, mantem a real
      // salva antes.
      boolean alreadySim = false;
      try {
        alreadySim = getBool(gla, a, "simActive");
      } catch (Throwable ignore) {
        // campo ausente: assume nao ativo
      }
      double snapLat;
      double snapLon;
      if (!alreadySim) {
        // Snapshot of the real position: on a first SIM entry myLat/myLon still hold the real fix.
        // On a re-entry they already hold the previous airport, so the real position is taken from
        // realLat/realLon. Reading myLat here on a second applyAirport would overwrite the saved
        // real position with simulated coordinates.
        snapLat = getDbl(gla, a, "myLat");
        snapLon = getDbl(gla, a, "myLon");
      } else {
        snapLat = getDbl(gla, a, "realLat");
        snapLon = getDbl(gla, a, "realLon");
      }
      // 1b) Guarda a posicao real tambem em OwnRealPos.
      try {
        OwnRealPos.set(snapLat, snapLon);
      } catch (Throwable or) {
        // reserva ausente: a sim segue
      }
      setDbl(gla, a, "realLat", snapLat);
      setDbl(gla, a, "realLon", snapLon);
      setBool(gla, a, "simActive", true);
      // The flag and the real position are written before myLat/myLon are moved, so preApply can
      // always undo the move even if a later step fails.
      setStr(gla, a, "simCityShort", aId);
      // 2) Move posicao e altitude para o aeroporto.
      setDbl(gla, a, "myLat", aLat);
      setDbl(gla, a, "myLon", aLon);
      setDbl(gla, a, "myAltM", altM);
      // Guarda a altitude SIM em OwnAltStash.
      try {
        OwnAltStash.set(altM);
      } catch (Throwable osEx) {
        // falha ignorada
      }
      // Informa a posicao SIM ao SimRadarOverride, se existir.
      try {
        Class.forName("com.calbevex.compassdot.horizon.SimRadarOverride")
            .getMethod("set", double.class, double.class)
            .invoke(null, aLat, aLon);
      } catch (Throwable osEx) {
        // override ausente: segue
      }
      // 3) Atualiza a pose da view do radar.
      try {
        // Heading is kept from the Activity; if the field is missing the pose goes out with 0
        // degrees.
        float heading = 0f;
        try {
          heading = getFlt(gla, a, "myHeadingDeg");
        } catch (Throwable ignore) {
          // campo ausente
        }
        Class<?> rvc = root.getClass();
        rvc.getMethod("setMyPose", double.class, double.class,
            float.class, double.class)
            .invoke(root, aLat, aLon, heading, altM);
      } catch (Throwable osEx) {
        Log.e(TAG, "setMyPose", osEx);
      }
      // 4) Zera o pan manual (campos estaticos de GliderRadarView).
      try {
        Class<?> grv = Class.forName(
            "com.calbevex.compassdot.horizon.GliderRadarView");
        Field fX = grv.getDeclaredField("panX");
        fX.setAccessible(true);
        fX.setFloat(null, 0f);
        Field fY = grv.getDeclaredField("panY");
        fY.setAccessible(true);
        fY.setFloat(null, 0f);
      } catch (Throwable inner) {
        // panX/panY ausentes nao impedem o pouso
      }
      // 5) Rebuild da GliderListActivity (privado, via reflexao) e
      // desarma o SimCityArm.
      try {
        // rebuild is private in GliderListActivity, hence getDeclaredMethod plus setAccessible; it
        // runs after the SIM pose has already been written into the fields.
        Method mr = gla.getDeclaredMethod("rebuild");
        mr.setAccessible(true);
        mr.invoke(a);
      } catch (Throwable osEx) {
        Log.e(TAG, "rebuild", osEx);
      }
      try {
        Class.forName("com.calbevex.compassdot.horizon.SimCityArm")
            .getMethod("disarm").invoke(null);
      } catch (Throwable osEx) {
        // SimCityArm ausente: pouso mantem pose
      }
      // This toast is shown even if setMyPose, rebuild or disarm failed, since those failures are
      // only logged or ignored.
      toast(radarView, "SIM: " + aName + " @ ~5000 ft AGL");
    } catch (Throwable tt) {
      Log.e(TAG, "applyApt", tt);
      toast(radarView, "SimControl.applyApt: " + tt.getClass().getSimpleName()
          + " " + tt.getMessage());
    }
  }

  /**
   * Acha o aeroporto via AirportOverlayView, por reflexao: primeiro
   * searchByPrefix(id, 1), preferindo o resultado de id igual; depois
   * varre getNearbyForRadar procurando um id igual e, por ultimo, usa o
   * primeiro resultado do prefixo.
   */
  private static Object lookupAirport(Context ctx, String airportId) {
    Class<?> apo;
    try {
      apo = Class.forName(
          "com.calbevex.compassdot.horizon.AirportOverlayView");
    } catch (Throwable tt) {
      Log.e(TAG, "lookupAirport", tt);
      return null;
    }
    Object store;
    try {
      store = apo.getMethod("getInstance", Context.class)
          .invoke(null, ctx.getApplicationContext());
    } catch (Throwable tt) {
      // sem instancia: nao ha base
      return null;
    }
    if (store == null) {
      return null;
    }
    // Busca por prefixo; prefere id igual, senao o primeiro resultado.
    Object prefixHit = null;
    try {
      Method searchByPrefix = apo.getMethod("searchByPrefix",
          String.class, int.class);
      // A limit of 1 means at most one candidate comes back. A prefix hit with a different id is
      // kept as list.get(0) and used only if the exact-id scan below finds nothing.
      Object res = searchByPrefix.invoke(store, airportId.toLowerCase(java.util.Locale.US), 1);
      if (res instanceof List) {
        List<?> list = (List<?>) res;
        for (Object o : list) {
          if (o == null) {
            continue;
          }
          try {
            Field fId = o.getClass().getField("id");
            Object oId = fId.get(o);
            // Comparison ignores case in both searches.
            if (oId != null && oId.toString().equalsIgnoreCase(airportId)) {
              return o;
            }
          } catch (Throwable ignore) {
            // sem campo id: segue
          }
        }
        if (!list.isEmpty()) {
          prefixHit = list.get(0);
        }
      }
    } catch (Throwable tt) {
      // searchByPrefix falhou: segue para a varredura por raio
    }
    // Fallback final: varredura planetaria; so aceita candidato cujo id
    // bate por inteiro.
    try {
      Method getNearby = apo.getMethod("getNearbyForRadar",
          double.class, double.class, double.class, double.class);
      // Centre 0,0 and a 40,000 km radius cover the whole globe. Only an exact id is accepted
      // here, unlike the prefix search.
      Object res = getNearby.invoke(store, 0.0, 0.0, 0.0, EARTH_SPAN_M);
      if (res instanceof List) {
        for (Object o : (List<?>) res) {
          if (o == null) {
            continue;
          }
          try {
            // Each result is a DrawnApt; the id is its apt's.
            Object a = o.getClass().getField("apt").get(o);
            Field fId = a.getClass().getField("id");
            Object oId = fId.get(a);
            if (oId != null && oId.toString().equalsIgnoreCase(airportId)) {
              return a;
            }
          } catch (Throwable ignore) {
            // candidato sem id: segue
          }
        }
      }
    } catch (Throwable tt) {
      // fallback tambem ausente
    }
    return prefixHit;
  }

  /**
   * Busca um last-known fresco direto do LocationManager. Consulta gps,
   * network e passive por getLastKnownLocation e devolve o de timestamp
   * mais recente. Sem permissao, a chamada lanca SecurityException e o
   * resultado e null.
   */
  private static Location getFreshLocation(Activity a) {
    if (a == null) {
      return null;
    }
    try {
      LocationManager lm =
          (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
      if (lm == null) {
        return null;
      }
      Location best = null;
      String[] provs = new String[] {
          LocationManager.GPS_PROVIDER,
          LocationManager.NETWORK_PROVIDER,
          LocationManager.PASSIVE_PROVIDER };
      for (int i = 0; i < provs.length; i++) {
        String p = provs[i];
        try {
          Location l = lm.getLastKnownLocation(p);
          if (l == null) {
            continue;
          }
          // The most recent timestamp among the providers wins, regardless of accuracy. A tie
          // keeps the first in the order gps, network, passive.
          if (best == null || l.getTime() > best.getTime()) {
            best = l;
          }
        } catch (SecurityException sx) {
          // A SecurityException on any provider aborts everything and returns null, even if an
          // earlier provider already gave a fix.
          return null;
        } catch (Throwable tt) {
          // provider indisponivel: segue
        }
      }
      return best;
    } catch (Throwable tt) {
      // LocationManager nao existe ou excecao: defensivo
      return null;
    }
  }

  /**
   * Via reflexao acha o campo {@code radar} da Activity e, se nao nulo,
   * chama setMyPose({@code myLat} {@code myLon} {@code myHeadingDeg}
   * {@code myAltM}).
   */
  private static void refreshRadar(Class<?> gla, Object activity) {
    try {
      // The field is searched only in the class found by findGLA, not in subclasses or
      // superclasses.
      Field fA = gla.getDeclaredField("radar");
      fA.setAccessible(true);
      Object radar = fA.get(activity);
      if (radar == null) {
        return;
      }
      double lat = getDbl(gla, activity, "myLat");
      double lon = getDbl(gla, activity, "myLon");
      // Unlike setDbl, getDbl propagates the exception, so a missing myLat/myLon/myAltM cancels
      // the whole refresh (logged).
      double altM = getDbl(gla, activity, "myAltM");
      float headingDeg = 0f;
      try {
        headingDeg = getFlt(gla, activity, "myHeadingDeg");
      } catch (Throwable ignore) {
        // campo heading ausente: assume 0
      }
      Class<?> rc = radar.getClass();
      Method setMyPose = rc.getMethod("setMyPose", double.class,
          double.class, float.class, double.class);
      setMyPose.invoke(radar, lat, lon, headingDeg, altM);
    } catch (Throwable tt) {
      Log.e(TAG, "refreshRadar", tt);
    }
  }

  /** Sobe na hierarquia ate achar GliderListActivity, por nome. */
  private static Class<?> findGLA(Class<?> src) {
    Class<?> c = src;
    // Compared by name suffix so no compile-time reference to the class is needed. Returns null if
    // no ancestor matches.
    while (c != null && !c.getName().endsWith(".GliderListActivity")) {
      c = c.getSuperclass();
    }
    return c;
  }

  /**
   * The field is looked up only as declared in c. Any failure is thrown to the caller, and callers
   * decide whether it aborts.
   */
  private static double getDbl(Class<?> c, Object obj, String name)
      throws Exception {
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return f.getDouble(obj);
  }

  private static float getFlt(Class<?> c, Object obj, String name)
      throws Exception {
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return f.getFloat(obj);
  }

  private static boolean getBool(Class<?> c, Object obj, String name)
      throws Exception {
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return f.getBoolean(obj);
  }

  /**
   * Silent set: a missing field or a wrong type is swallowed, so the remaining steps continue.
   */
  private static void setDbl(Class<?> c, Object obj, String name, double v) {
    try {
      Field f = c.getDeclaredField(name);
      f.setAccessible(true);
      f.setDouble(obj, v);
    } catch (Throwable tt) {
      // campo ausente: defensivo, nao quebra o pouso
    }
  }

  private static void setBool(Class<?> c, Object obj, String name, boolean v) {
    try {
      Field f = c.getDeclaredField(name);
      f.setAccessible(true);
      f.setBoolean(obj, v);
    } catch (Throwable tt) {
      // campo ausente: defensivo
    }
  }

  private static void setStr(Class<?> c, Object obj, String name, String v) {
    try {
      Field f = c.getDeclaredField(name);
      f.setAccessible(true);
      f.set(obj, v);
    } catch (Throwable tt) {
      // campo ausente: defensivo
    }
  }

  /** Sobe na hierarquia de ContextWrapper ate achar uma {@link Activity}. */
  private static Activity findActivity(Context ctx) {
    Context c = ctx;
    while (c != null) {
      if (c instanceof Activity) {
        return (Activity) c;
      }
      if (c instanceof ContextWrapper) {
        Context b = ((ContextWrapper) c).getBaseContext();
        // Guard against a context whose base is itself, which would otherwise loop forever.
        if (b == c) {
          return null;
        }
        c = b;
      } else {
        return null;
      }
    }
    return null;
  }

  /** Mostra um Toast longo, se o alvo for uma View. */
  private static void toast(Object radarView, String msg) {
    try {
      // Non-View objects get no toast; calls that pass an Activity are silent.
      if (radarView instanceof View) {
        Context ctx = ((View) radarView).getContext();
        Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
      }
    } catch (Throwable tt) {
      // view indisponivel
    }
  }
}
