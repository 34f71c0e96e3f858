/*
 * Holds one attendance entry that Gson reads from JSON, with each field bound to the key named in
 * its @SerializedName annotation. There are no setters, so values change only through
 * deserialisation. Getters are provided for a subset of the fields.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

public class AttendanceRecord {

  @SerializedName("firstCheckIn")
  private Date firstCheckIn;

  @SerializedName("lastCheckOut")
  private Date lastCheckOut;

  @SerializedName("lastCheckIn")
  private Date lastCheckIn;

  /**
   * earlyExit is kept as text, while the related lateEntry is a boolean, so the two are read
   * differently.
   */
  @SerializedName("earlyExit")
  private String earlyExit;

  @SerializedName("lateEntry")
  private boolean lateEntry;

  /**
   * Minute counts are primitive ints, so a key missing from the JSON reads as 0 rather than null.
   */
  @SerializedName("lateEntryByMinutes")
  private int lateEntryByMinutes;

  @SerializedName("earlyExitByMinutes")
  private int earlyExitByMinutes;

  @SerializedName("minutesInOffice")
  private int minutesInOffice;

  @SerializedName("minutesOutsideOffice")
  private int minutesOutsideOffice;

  @SerializedName("overtimeMinutes")
  private int overtimeMinutes;

  @SerializedName("regularised")
  private boolean regularised;

  @SerializedName("status")
  private String status;

  @SerializedName("user")
  private User user;

  @SerializedName("shift")
  private Shift shift;

  @SerializedName("shiftStarted")
  private boolean shiftStarted;

  @SerializedName("shiftEnded")
  private boolean shiftEnded;

  @SerializedName("compulsoryHoliday")
  private String compulsoryHoliday;

  @SerializedName("discretionaryHoliday")
  private String discretionaryHoliday;

  @SerializedName("leave")
  private List<LeaveType> leave;

  @SerializedName("weekOff")
  private boolean weekOff;

  /**
   * This key is snake_case, unlike the others. The field name can change freely, but the
   * annotation string must stay exactly as the JSON sends it.
   */
  @SerializedName("regularisation_comment")
  private String regularisationComment;

  public String getCompulsoryHoliday() {
    return compulsoryHoliday;
  }

  public String getDiscretionaryHoliday() {
    return discretionaryHoliday;
  }

  public Date getFirstCheckIn() {
    return firstCheckIn;
  }

  public Date getLastCheckIn() {
    return lastCheckIn;
  }

  public Date getLastCheckOut() {
    return lastCheckOut;
  }

  public int getLateEntryByMinutes() {
    return lateEntryByMinutes;
  }

  public List<LeaveType> getLeave() {
    return leave;
  }

  public User getUser() {
    return user;
  }

  public boolean isWeekOff() {
    return weekOff;
  }
}
