package app.model;

import com.google.gson.annotations.SerializedName;

/**
 * What the OTP check tells the front desk about a walk-in visitor: blocked, already checked in,
 * returning, or invited (then the meeting is known).
 */
public class VisitorTypes {
    @SerializedName("blocked")
    private boolean blocked;
    @SerializedName("alreadyCheckedIn")
    private boolean alreadyCheckedIn;
    @SerializedName("returningVisitor")
    private boolean returningVisitor;
    @SerializedName("invitedVisitor")
    private boolean invitedVisitor;

    public boolean isBlocked() {
        return blocked;
    }

    public boolean isAlreadyCheckedIn() {
        return alreadyCheckedIn;
    }

    public boolean isReturningVisitor() {
        return returningVisitor;
    }

    public boolean isInvitedVisitor() {
        return invitedVisitor;
    }
}
