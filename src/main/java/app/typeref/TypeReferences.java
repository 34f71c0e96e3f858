/*
 * Its static method passes an anonymous Marker subclass and Marker.class to d_2.j.
 */
package app.typeref;

import r4.d_2;

public class TypeReferences {
    public static d_2<?> typeReference() {
        return d_2.j(new Marker() {}, Marker.class);
    }
}
