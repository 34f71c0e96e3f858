package app.model;

import serialization.ConfigField;

import java.io.Serializable;

public class CovidSymptoms implements Serializable {
  @ConfigField("fever")
  private boolean fever;
  @ConfigField("cough")
  private boolean cough;
  /**
   * The key keeps the spelling breathlesness to match the payload. Only the getter name,
   * isBreathlessness, differs.
   */
  @ConfigField("breathlesness")
  private boolean breathlesness;
  @ConfigField("soreThroat")
  private boolean soreThroat;
  @ConfigField("cameInContact")
  private boolean cameInContact;

  public CovidSymptoms() {
  }

  public boolean isBreathlessness() {
    return breathlesness;
  }

  public boolean isCameInContact() {
    return cameInContact;
  }

  public boolean isCough() {
    return cough;
  }

  public boolean isFever() {
    return fever;
  }

  public boolean isSoreThroat() {
    return soreThroat;
  }
}
