/*
 * Gson-mapped credential with a long id and a single orgId string, unlike the list-valued orgId in
 * AccessPoint.
 */
package app.accessconfig;

import com.google.gson.annotations.SerializedName;

public class MobileCredential {
    @SerializedName("id")
    private long id;
    @SerializedName("orgId")
    private String orgId;

    public long getId() {
        return id;
    }

    public String getOrgId() {
        return orgId;
    }

}
