/*
 * Pairs an integer id with a name as a Realm-stored object; the empty constructor lets Realm
 * create instances, and both fields are set afterwards through the setters.
 */
package app.model;

import io.realm.RealmObject;

public class IdNamePair extends RealmObject {

    private int id;

    private String name;

    public IdNamePair() {
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }
    public String getName() {
        return name;
    }
}
