/*
 * Stores access records: batch insert returning row ids, lookup by sub, and deletion by object or
 * by id list.
 */
package app.access2;

import java.util.List;

public interface BleAccessDataDao {



  long[] insertAll (
    final BleAccessData... bleAccessData
  );


  List<BleAccessData> findBySub (
    final String sub
  );


  void delete (
    final BleAccessData... bleAccessData
  );



  void deleteByIds (
    final long... bleAccessDataIds
  );

}
