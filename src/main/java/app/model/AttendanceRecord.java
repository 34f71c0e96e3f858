package app.model;

import serialization.ConfigField;

import java.util.Date;
import java.util.List;

/**
 * Daily attendance record. Unlike most models here it is not Serializable.
 */
public class AttendanceRecord {

  @ConfigField("firstCheckIn")
  private Date firstCheckIn;

  @ConfigField("lastCheckOut")
  private Date lastCheckOut;

  @ConfigField("lastCheckIn")
  private Date lastCheckIn;

  /**
   * earlyExit is text while lateEntry is a boolean. The two are read differently.
   */
  @ConfigField("earlyExit")
  private String earlyExit;

  @ConfigField("lateEntry")
  private boolean lateEntry;

  /**
   * Minute counts are ints and default to 0 when not set.
   */
  @ConfigField("lateEntryByMinutes")
  private int lateEntryByMinutes;

  @ConfigField("earlyExitByMinutes")
  private int earlyExitByMinutes;

  @ConfigField("minutesInOffice")
  private int minutesInOffice;

  @ConfigField("minutesOutsideOffice")
  private int minutesOutsideOffice;

  @ConfigField("overtimeMinutes")
  private int overtimeMinutes;

  @ConfigField("regularised")
  private boolean regularised;

  @ConfigField("status")
  private String status;

  @ConfigField("user")
  private User user;

  @ConfigField("shift")
  private Shift shift;

  @ConfigField("shiftStarted")
  private boolean shiftStarted;

  @ConfigField("shiftEnded")
  private boolean shiftEnded;

  @ConfigField("compulsoryHoliday")
  private String compulsoryHoliday;

  @ConfigField("discretionaryHoliday")
  private String discretionaryHoliday;

  @ConfigField("leave")
  private List<LeaveType> leave;

  @ConfigField("weekOff")
  private boolean weekOff;

  /**
   * The only snake_case key here. Renaming the field leaves the payload key unchanged.
   */
  @ConfigField("regularisation_comment")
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
