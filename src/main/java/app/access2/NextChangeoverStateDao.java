/*
 * Storage contract for NextChangeoverState: batch insert, lookup by access point, state and
 * changeover-time updates for one or several access points, and a full clear.
 */
package app.access2;

import java.util.List;

public interface NextChangeoverStateDao {
  long[] insert(NextChangeoverState... schedules);

  NextChangeoverState getByAccessPointId(int accessPointId);

  void updateStateForAccessPoints(List<Integer> accessPointIds, boolean currentState, long nextChangeoverTime);

  void updateNextChangeoverTime(int accessPointId, long nextChangeoverTime);

  void deleteAll();

  void updateCurrentState(int accessPointId, boolean currentState);
}
