package app.model;

import serialization.ConfigField;

import java.io.Serializable;

/**
 * Shift state for one user. Only summary can be replaced after the object is filled.
 */
public class ShiftInfo implements Serializable {
  @ConfigField("shift")
  private Shift shift;
  @ConfigField("shiftStarted")
  private boolean shiftStarted;
  @ConfigField("shiftEnded")
  private boolean shiftEnded;
  @ConfigField("summary")
  private AttendanceSummary summary;

  public Shift getShift() {
    return shift;
  }

  public AttendanceSummary getSummary() {
    return summary;
  }

  public void setSummary(AttendanceSummary summary) {
    this.summary = summary;
  }
}
