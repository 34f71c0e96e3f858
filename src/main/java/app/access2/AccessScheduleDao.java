/*
 * Storage contract for AccessSchedule: batch insert returning ids, date and weekday lookups by
 * schedule and filter type, and a full clear.
 */
package app.access2;

import java.util.List;

public interface AccessScheduleDao {
  long[] insert(AccessSchedule... schedules);

  List<Integer> getDatesForFilter(int scheduleId, int filterType, List<Integer> dates);

  List<Integer> getDaysForFilter(int scheduleId, int filterType, List<Integer> daysOfWeek);

  void deleteAll();
}
