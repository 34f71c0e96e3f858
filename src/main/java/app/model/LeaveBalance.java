/*
 * Holds one leave type's assigned, used and remaining amounts as floats read by Gson. The balance
 * is taken from the payload as given and is not computed here from assigned minus used.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LeaveBalance implements Serializable {

    @SerializedName("leave")
    private LeaveType leave;
    @SerializedName("assigned")
    private float assigned;
    @SerializedName("used")
    private float used;
    @SerializedName("balance")
    private float balance;

    public float getAssigned() {
        return assigned;
    }

    public float getBalance() {
        return balance;
    }

    public LeaveType getLeave() {
        return leave;
    }

    public float getUsed() {
        return used;
    }
}
