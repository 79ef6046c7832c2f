/*
 * Lists the selectable polar columns; each constant names a GliderPolarData field and a case in
 * getSyncByGliderType.
 */
package com.calbevex.compassdot.speedtofly;

public enum GliderTypeEnum {
  ventus_2cM,
  ventus_2cM_Full,
  discuss,
  discuss_Full,
  ASW27,
  ASW27_Full,
  JS1_18,
  JS1_18_Full,
  duoDiscuss,
  duoDiscuss_Full,
  JS3_18,
  JS3_18_Full,
  Nimbus3_24_5,
  Nimbus3_24_5_Full,
  ASG_29_18m,
  ASG_29_18m_Full,
  ASK_32_Mi,
  ASK_32_Mi_Full,
  Knots,
  XTAS
}
