/*
 * Keeps the from and to bounds as unparsed strings read from JSON.
 */
package app.accessconfig;

import com.google.gson.annotations.SerializedName;

public class DateRange {

    @SerializedName("from")
    private String from;
    @SerializedName("to")
    private String to;
}
