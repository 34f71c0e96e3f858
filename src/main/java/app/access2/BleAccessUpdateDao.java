/*
 * Stores door-mode records: batch insert returning row ids, lookup by sub, and deletion by object
 * or by id list.
 */
package app.access2;

import java.util.List;

public interface BleAccessUpdateDao {

  long[] insertAll (
    final BleAccessUpdate... bleAccessUpdate
  );

  void delete (
    final BleAccessUpdate... bleAccessUpdate
  );

  List<BleAccessUpdate> findBySub (
    final String sub
  );


  void deleteByIds (
    final long... bleAccessUpdateIds
  );
}
