/*
 * Describes an attribute with an id, a name and a list of named terms. It can look up a term id
 * from its name and build a list of term names for selection that begins with a placeholder.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Attribute {

    @SerializedName("attributeName")
    private String attributeName;
    @SerializedName("id")
    private int attributeId;
    @SerializedName("terms")
    private ArrayList<NamedRef> terms;

    public String getAttributeName() {
        return attributeName;
    }

    public int getAttributeId() {
        return attributeId;
    }

    /**
     * Scans the terms in order with an exact, case-sensitive name match and returns the id of the
     * first match, or 0 when none matches. The terms list must already be set by deserialisation.
     */
    public int getTermIdByName(String termName) {

        for (NamedRef term : terms) {
            if (term.getName().equals(termName)) {
                return term.getId();
            }
        }
        return 0;
    }

    public ArrayList<NamedRef> getTerms() {
        return terms;
    }

    public ArrayList<String> getTermNames() {
        ArrayList<String> termNames = new ArrayList<>();
        // "None" takes index 0, so term i of the terms list appears at index i + 1 in the returned
        // list.
        termNames.add("None");
        for (NamedRef term : terms) {
            termNames.add(term.getName());
        }

        return termNames;
    }
}
