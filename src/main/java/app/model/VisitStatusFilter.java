/*
 * Holds five visitor-type flags bound from JSON. Getters cover four of them; unscheduledNew has
 * none here.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VisitStatusFilter implements Serializable {
  @SerializedName("checkedIn")
  private boolean checkedIn;
  @SerializedName("unscheduledExisting")
  private boolean unscheduledExisting;
  @SerializedName("unscheduledNew")
  private boolean unscheduledNew;
  @SerializedName("scheduled")
  private boolean scheduled;
  @SerializedName("waitingForApproval")
  private boolean waitingForApproval;

  /**
   * Gson uses this constructor, which sets nothing, so flags missing from the JSON stay false.
   */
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
