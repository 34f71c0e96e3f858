/*
 * Records yes/no answers to five health-screening questions, bound from JSON and Serializable so
 * the whole set can be passed as one value.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CovidSymptoms implements Serializable {
  @SerializedName("fever")
  private boolean fever;
  @SerializedName("cough")
  private boolean cough;
  /**
   * The JSON key is spelled breathlesness and must stay so to bind; the getter is spelled
   * isBreathlessness.
   */
  @SerializedName("breathlesness")
  private boolean breathlesness;
  @SerializedName("soreThroat")
  private boolean soreThroat;
  @SerializedName("cameInContact")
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
