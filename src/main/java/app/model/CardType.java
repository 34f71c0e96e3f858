package app.model;

import serialization.ConfigField;

/**
 * One card type. The facility-code and credential start/end bounds are stored, but only cardType,
 * cardName and the facility-code flag have getters.
 */
public class CardType {

  @ConfigField("cardType")
  private String cardType;

  @ConfigField("cardName")
  private String cardName;

  @ConfigField("isFacilityCodePresent")
  private boolean isFacilityCodePresent;

  @ConfigField("facilityCodeStart")
  private int facilityCodeStart;

  @ConfigField("facilityCodeEnd")
  private int facilityCodeEnd;

  @ConfigField("credentialStart")
  private int credentialStart;

  @ConfigField("credentialEnd")
  private int credentialEnd;

  public String getCardName() {
    return cardName;
  }

  public String getCardType() {
    return cardType;
  }

  public boolean isFacilityCodePresent() {
    return isFacilityCodePresent;
  }
}
