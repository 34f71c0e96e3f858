/*
 * Stores access-point and sub-schedule pairs: batch insert returning row ids, clearing all rows,
 * and looking up either id by the other.
 */
package app.access2;

import java.util.List;

public interface AccessPointUserScheduleDao {


  long[] insertAll (
    final AccessPointUserSchedule... accessPointUserSchedules
  );


  void deleteAll ();


  List<Integer> findAccessPointIdsBySubSchedule (
    final int subScheduleId
  );

  List<Integer> findSubScheduleIdsByAccessPoint (
    final int accessPointId
  );
}
