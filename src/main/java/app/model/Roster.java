/*
 * Stores in Realm a primary and a secondary list of OrgUnit together with an index and a total
 * count.
 */
package app.model;

import io.realm.RealmList;
import io.realm.RealmObject;

public class Roster extends RealmObject {
    private int index;
    private int total;
    /**
     * Both lists stay null after the no-argument constructor, so the getters can return null.
     * index has no getter at all.
     */
    private RealmList<OrgUnit> primaryItems = null;
    private RealmList<OrgUnit> secondaryItems = null;

    public Roster() {
    }

    public Roster(int index, int total, RealmList<OrgUnit> primaryItems, RealmList<OrgUnit> secondaryItems) {
        this.index = index;
        this.total = total;
        this.primaryItems = primaryItems;
        this.secondaryItems = secondaryItems;
    }

    public RealmList<OrgUnit> getSecondaryItems() {
        return secondaryItems;
    }

    public int getTotal() {
        return total;
    }

    public RealmList<OrgUnit> getPrimaryItems() {
        return primaryItems;
    }
}
