package app.model;

import serialization.ConfigField;

import java.io.Serializable;

/**
 * Visit-type flags from a request. unscheduledNew is filled from its key but has no getter.
 */
public class VisitStatusFilter implements Serializable {
  @ConfigField("checkedIn")
  private boolean checkedIn;
  @ConfigField("unscheduledExisting")
  private boolean unscheduledExisting;
  @ConfigField("unscheduledNew")
  private boolean unscheduledNew;
  @ConfigField("scheduled")
  private boolean scheduled;
  @ConfigField("waitingForApproval")
  private boolean waitingForApproval;

  public VisitStatusFilter() {
  }

  public boolean isCheckedIn() {
    return checkedIn;
  }

  public boolean isScheduled() {
    return scheduled;
  }

  public boolean isUnscheduledExisting() {
    return unscheduledExisting;
  }

  public boolean isWaitingForApproval() {
    return waitingForApproval;
  }
}
