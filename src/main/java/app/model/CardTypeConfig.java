package app.model;

import serialization.ConfigField;

import java.util.ArrayList;
import java.util.List;

/**
 * Both lists start empty, so a new instance returns empty lists, not null.
 */
public class CardTypeConfig {
  @ConfigField("cardTypes")
  private List<CardType> cardTypes = new ArrayList<>();

  @ConfigField("facilityCodes")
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
