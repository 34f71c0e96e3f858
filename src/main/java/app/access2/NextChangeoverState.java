/*
 * Records, for one access point, a current boolean state and the time of its next changeover, with
 * Gson names for the three exposed fields. The local id sits outside the JSON mapping. It is set
 * through setId after a row is read, since the full constructor does not take it.
 */
package app.access2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NextChangeoverState {
  private long id;

  @Expose
  @SerializedName("accessPointId")
  private int accessPointId;

  @Expose
  @SerializedName("currentState")
  private boolean currentState;

  @Expose
  @SerializedName("nextChangeoverTime")
  private long nextChangeoverTime;

  public NextChangeoverState() {
  }

  public NextChangeoverState(int accessPointId, boolean currentState, long nextChangeoverTime) {
    this.accessPointId = accessPointId;
    this.currentState = currentState;
    this.nextChangeoverTime = nextChangeoverTime;
  }

  public int getAccessPointId() {
    return accessPointId;
  }

  public void setId(long id) {
    this.id = id;
  }

  public boolean isCurrentState() {
    return currentState;
  }

  public long getId() {
    return id;
  }

  public long getNextChangeoverTime() {
    return nextChangeoverTime;
  }
}
