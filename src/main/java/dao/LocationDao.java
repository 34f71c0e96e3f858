package dao;

import com.pelnetro.locationsdk.storage.RenviniaLocationResultData;

import java.util.List;

/**
 * Room access to the stored location fixes (renvinia_location_result_data).
 */
public interface LocationDao {
    long[] insert(RenviniaLocationResultData... records);

    /**
     * Ids of the rows of one subject stored for the same session code.
     */
    List<String> findDuplicateIds(int code, String sub);

    void deleteDuplicates(String sub, List<String> ids);

    /**
     * Deletes the rows the server accepted, by id.
     */
    void markSent(long[] ids);

    /**
     * Deletes the rows the backlog job sent.
     */
    void markSubmitted(RenviniaLocationResultData... records);

    List<RenviniaLocationResultData> getPending(String sub);
}
