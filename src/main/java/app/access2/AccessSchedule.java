/*
 * Holds one access schedule as a Gson-mapped value. The full constructor fills the five exposed
 * fields, each tied to the JSON key named in its @SerializedName, and read-only getters return
 * them. The local id sits outside that mapping and has no setter here, so objects built by either
 * constructor carry id 0.
 */
package app.access2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AccessSchedule {
  private long id;

  @Expose
  @SerializedName("scheduleId")
  private int scheduleId;

  @Expose
  @SerializedName("repeatType")
  private String repeatType;

  @Expose
  @SerializedName("filterType")
  private int filterType;

  @Expose
  @SerializedName("daysOfWeek")
  private Integer daysOfWeek;

  @Expose
  @SerializedName("dates")
  private Integer dates;

  public AccessSchedule() {
  }

  public AccessSchedule(
    int scheduleId,
    String repeatType,
    int filterType,
    Integer daysOfWeek,
    Integer dates
  ) {
    this.scheduleId = scheduleId;
    this.repeatType = repeatType;
    this.filterType = filterType;
    this.daysOfWeek = daysOfWeek;
    this.dates = dates;
  }

  public Integer getDates() {
    return dates;
  }

  public Integer getDaysOfWeek() {
    return daysOfWeek;
  }

  public int getFilterType() {
    return filterType;
  }

  public long getId() {
    return id;
  }

  public String getRepeatType() {
    return repeatType;
  }

  public int getScheduleId() {
    return scheduleId;
  }
}
