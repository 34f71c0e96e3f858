package app.accessconfig;

import a6.c_2;

/**
 * Here id is a long and orgId is a single String.
 */
public class MobileCredential {
    @c_2("id")
    private long id;
    @c_2("orgId")
    private String orgId;

    public long getId() {
        return id;
    }

    public String getOrgId() {
        return orgId;
    }

}
