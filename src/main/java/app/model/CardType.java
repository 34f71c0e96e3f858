package app.model;

import com.google.gson.annotations.SerializedName;

/**
 * Describes a card format read from JSON: its type key, display name, whether a facility code
 * applies, and start and end values for the facility code and the credential. Getters cover the
 * name, the type and the facility-code flag.
 */
public class CardType {

  @SerializedName("cardType")
  private String cardType;

  @SerializedName("cardName")
  private String cardName;

  @SerializedName("isFacilityCodePresent")
  private boolean isFacilityCodePresent;

  @SerializedName("facilityCodeStart")
  private int facilityCodeStart;

  @SerializedName("facilityCodeEnd")
  private int facilityCodeEnd;

  @SerializedName("credentialStart")
  private int credentialStart;

  @SerializedName("credentialEnd")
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
