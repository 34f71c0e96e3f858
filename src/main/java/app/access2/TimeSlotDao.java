package app.access2;

public interface TimeSlotDao {
  long[] insertAll(TimeSlotEntity... timeSlots);

  void deleteAll();

  /** The schedule's last trigger point at or before time (HHMM), or null. */
  TimeSlotEntity findCurrentTimeSlot(int scheduleId, int time);

  /** The schedule's first trigger point after time (HHMM), or null. */
  TimeSlotEntity findNextTimeSlot(int scheduleId, int time);
}
