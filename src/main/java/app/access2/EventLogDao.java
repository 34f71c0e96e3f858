/*
 * Storage contract for EventLog rows: batch insert, delete by ids, and lookup by mobile ids.
 */
package app.access2;

import java.util.List;

public interface EventLogDao {
  long[] insert(EventLog... events);

  void deleteByIds(long... eventIds);

  List<EventLog> getByMobileIds(long... mobileIds);
}
