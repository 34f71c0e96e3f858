package app.access2;

/**
 * One trigger point of a schedule (table user_schedules_trigger_points): at time (HHMM) the
 * schedule's state becomes state.
 */
public class TimeSlotEntity {
  private long id;

  private final int scheduleId;

  private final int time;

  private final boolean state;

  public TimeSlotEntity(int scheduleId, int time, boolean state) {
    this.scheduleId = scheduleId;
    this.time = time;
    this.state = state;
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public int getScheduleId() {
    return scheduleId;
  }

  public int getTime() {
    return time;
  }

  public boolean isState() {
    return state;
  }
}
