/*
 * Bundles a shift, its started and ended flags and an attendance summary from one JSON response.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ShiftInfo implements Serializable {
  @SerializedName("shift")
  private Shift shift;
  @SerializedName("shiftStarted")
  private boolean shiftStarted;
  @SerializedName("shiftEnded")
  private boolean shiftEnded;
  @SerializedName("summary")
  private AttendanceSummary summary;

  public Shift getShift() {
    return shift;
  }

  public AttendanceSummary getSummary() {
    return summary;
  }

  /**
   * The summary is the only field with a setter, so callers can attach or replace it after
   * deserialisation.
   */
  public void setSummary(AttendanceSummary summary) {
    this.summary = summary;
  }
}
