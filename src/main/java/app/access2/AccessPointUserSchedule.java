/*
 * One access point id paired with one sub-schedule id as a stored row; only these two ids are
 * exposed to Gson.
 */
package app.access2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AccessPointUserSchedule {

  /**
   * No setter or constructor sets it, so it stays 0; the insert statement maps 0 to NULL and the
   * database picks the key.
   */
  private long id;

  @Expose
  @SerializedName("accessPointId")
  private int accessPointId;

  @Expose
  @SerializedName("subScheduleId")
  private int subScheduleId;

  public AccessPointUserSchedule () {

  }

  public AccessPointUserSchedule (
    final int accessPointId,
    final int subScheduleId
  ) {
    this.accessPointId = accessPointId;
    this.subScheduleId = subScheduleId;
  }

  public int getAccessPointId () {

    return this.accessPointId;
  }

  public long getId () {

    return this.id;
  }

  public int getSubScheduleId () {

    return this.subScheduleId;
  }
}
