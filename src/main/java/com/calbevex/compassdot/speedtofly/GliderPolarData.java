/*
 * Holds one row of a glider polar table parsed from gliderPolars.json with Gson: an integer speed
 * key plus one double column for each GliderTypeEnum constant. getSyncByGliderType picks a row's
 * column by enum constant. The field names, the JSON keys, the enum constants and the switch cases
 * must therefore all stay in step, and adding a column means touching all four. The getters only
 * expose the raw column values.
 */
package com.calbevex.compassdot.speedtofly;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;

public class GliderPolarData {
  /**
   * Read as an int, so each row's speed key is a whole number.
   */
  int gliderSpeedToSink;
  /**
   * Each column from here down matches the GliderTypeEnum constant of the same name. Gson binds it
   * to the JSON key spelled exactly the same, including case and underscores. A row without that
   * key leaves the column at 0.0.
   */
  double ventus_2cM;
  double ventus_2cM_Full;
  double discuss;
  double discuss_Full;
  double ASW27;
  double ASW27_Full;
  double JS1_18;
  double JS1_18_Full;
  double duoDiscuss;
  double duoDiscuss_Full;
  double JS3_18;
  double JS3_18_Full;
  double Nimbus3_24_5;
  double Nimbus3_24_5_Full;
  double ASG_29_18m;
  double ASG_29_18m_Full;
  double ASK_32_Mi;
  double ASK_32_Mi_Full;
  /**
   * Knots and XTAS are also enum constants and switch cases, so they can be selected through
   * getSyncByGliderType just like the glider columns.
   */
  double Knots;
  double XTAS;

  @Override
  public String toString() {
    return "GliderPolar{"
        + "gliderSpeedToSink="
        + gliderSpeedToSink
        + ", ventus_2cM="
        + ventus_2cM
        + ", ventus_2cM_Full="
        + ventus_2cM_Full
        + ", discuss="
        + discuss
        + ", discuss_Full="
        + discuss_Full
        + ", ASW27="
        + ASW27
        + ", ASW27_Full="
        + ASW27_Full
        + ", JS1_18="
        + JS1_18
        + ", JS1_18_Full="
        + JS1_18_Full
        + ", duoDiscuss="
        + duoDiscuss
        + ", duoDiscuss_Full="
        + duoDiscuss_Full
        + ", JS3_18="
        + JS3_18
        + ", JS3_18_Full="
        + JS3_18_Full
        + ", Nimbus3_24_5="
        + Nimbus3_24_5
        + ", Nimbus3_24_5_Full="
        + Nimbus3_24_5_Full
        + ", ASG_29_18m="
        + ASG_29_18m
        + ", ASG_29_18m_Full="
        + ASG_29_18m_Full
        + ", ASK_32_Mi="
        + ASK_32_Mi
        + ", ASK_32_Mi_Full="
        + ASK_32_Mi_Full
        + ", Knots="
        + Knots
        + ", XTAS="
        + XTAS
        + '}';
  }

  /**
   * Parses the resource anew on every call and returns a new array with rows in file order;
   * nothing is cached between calls.
   */
  public static GliderPolarData[] getGliderPolarTableData() {
    final Gson gson = new Gson();
    final InputStream inputStream = GliderPolarData.class.getResourceAsStream("/gliderPolars.json");
    final InputStreamReader reader = new InputStreamReader(inputStream);
    return gson.fromJson(reader, GliderPolarData[].class);
  }

  /**
   * Widens the stored int key to double.
   */
  public double getGliderSpeedToSink() {
    return gliderSpeedToSink;
  }

  public double getVentus_2cM() {
    return ventus_2cM;
  }

  public double getVentus_2cM_Full() {
    return ventus_2cM_Full;
  }

  public double getDiscuss() {
    return discuss;
  }

  public double getDiscuss_Full() {
    return discuss_Full;
  }

  public double getASW27() {
    return ASW27;
  }

  public double getASW27_Full() {
    return ASW27_Full;
  }

  public double getJS1_18() {
    return JS1_18;
  }

  public double getJS1_18_Full() {
    return JS1_18_Full;
  }

  public double getDuoDiscuss() {
    return duoDiscuss;
  }

  public double getDuoDiscuss_Full() {
    return duoDiscuss_Full;
  }

  public double getJS3_18() {
    return JS3_18;
  }

  public double getJS3_18_Full() {
    return JS3_18_Full;
  }

  public double getNimbus3_24_5() {
    return Nimbus3_24_5;
  }

  public double getNimbus3_24_5_Full() {
    return Nimbus3_24_5_Full;
  }

  public double getASG_29_18m() {
    return ASG_29_18m;
  }

  public double getASG_29_18m_Full() {
    return ASG_29_18m_Full;
  }

  public double getASK_32_Mi() {
    return ASK_32_Mi;
  }

  public double getASK_32_Mi_Full() {
    return ASK_32_Mi_Full;
  }

  public double getKnots() {
    return Knots;
  }

  public double getXTAS() {
    return XTAS;
  }

  /**
   * Get the polar column value for a given glider type.
   *
   * @param gliderType the type of glider
   * @return the value of the column matching the glider type
   */
  public double getSyncByGliderType(final GliderTypeEnum gliderType) {
    // Returns the field whose name matches the constant, e.g. JS1_18 returns the JS1_18 column of
    // this row. The default branch is reached only by a constant that has no case here. A null
    // argument throws NullPointerException at the switch itself.
    switch (gliderType) {
      case ventus_2cM:
        return ventus_2cM;
      case ventus_2cM_Full:
        return ventus_2cM_Full;
      case discuss:
        return discuss;
      case discuss_Full:
        return discuss_Full;
      case ASW27:
        return ASW27;
      case ASW27_Full:
        return ASW27_Full;
      case JS1_18:
        return JS1_18;
      case JS1_18_Full:
        return JS1_18_Full;
      case duoDiscuss:
        return duoDiscuss;
      case duoDiscuss_Full:
        return duoDiscuss_Full;
      case JS3_18:
        return JS3_18;
      case JS3_18_Full:
        return JS3_18_Full;
      case Nimbus3_24_5:
        return Nimbus3_24_5;
      case Nimbus3_24_5_Full:
        return Nimbus3_24_5_Full;
      case ASG_29_18m:
        return ASG_29_18m;
      case ASG_29_18m_Full:
        return ASG_29_18m_Full;
      case ASK_32_Mi:
        return ASK_32_Mi;
      case ASK_32_Mi_Full:
        return ASK_32_Mi_Full;
      case Knots:
        return Knots;
      case XTAS:
        return XTAS;
      default:
        throw new IllegalArgumentException("Invalid glider type: " + gliderType);
    }
  }
}
