/*
 * Carries one card credential: its type, an optional facility code and the card id. It is built
 * either by Gson or by the three-argument constructor.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

public class CardData {

  @SerializedName("cardType")
  private String cardType;

  /**
   * Boxed, so a missing facility code stays null rather than becoming 0, unlike the primitive
   * cardId.
   */
  @SerializedName("facilityCode")
  private Long facilityCode;

  @SerializedName("cardId")
  private long cardId;

  public CardData() {
  }

  public CardData(String cardType, Long facilityCode, long cardId) {
    this.cardType = cardType;
    this.facilityCode = facilityCode;
    this.cardId = cardId;
  }

  public long getCardId() {
    return cardId;
  }

  public String getCardType() {
    return cardType;
  }

  public Long getFacilityCode() {
    return facilityCode;
  }
}
