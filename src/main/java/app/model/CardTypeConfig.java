/*
 * Groups the available card types with the list of facility codes from one JSON response.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class CardTypeConfig {
  /**
   * Both lists start empty, so a response that lacks either key still yields an empty list rather
   * than null.
   */
  @SerializedName("cardTypes")
  private List<CardType> cardTypes = new ArrayList<>();

  @SerializedName("facilityCodes")
  private List<Long> facilityCodes = new ArrayList<>();

  public CardTypeConfig() {
  }

  public List<CardType> getCardTypes() {
    return cardTypes;
  }

  public List<Long> getFacilityCodes() {
    return facilityCodes;
  }
}
