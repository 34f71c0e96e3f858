/*
 * Records who approved, checked out or rejected an entry, each as an Approver. A role stays null
 * when its key is missing from the JSON.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ApprovalTrail implements Serializable {
    public Approver getRejectedBy() {
        return rejectedBy;
    }

    public Approver getCheckedOutBy() {
        return checkedOutBy;
    }

    @SerializedName("approvedBy")
    private Approver approvedBy;
    @SerializedName("checkedOutBy")
    private Approver checkedOutBy;
    @SerializedName("rejectedBy")
    private Approver rejectedBy;

    public Approver getApprovedBy() {
        return approvedBy;
    }
}
