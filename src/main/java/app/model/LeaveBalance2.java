/*
 * Holds assigned, used and remaining leave counts parsed from JSON. With no getters, these values
 * cannot be read from outside the object.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LeaveBalance2 implements Serializable {
    @SerializedName("assigned")
    private int assigned;
    @SerializedName("used")
    private int used;
    @SerializedName("balance")
    private int balance;

}
