/*
 * One leave application read from JSON and made Serializable. It records the applicant, the
 * application date, the leave type, the remaining balance, remarks from both sides, the validity
 * range, half-day flags, the status and the approver. getStatus implements Categorized, so code
 * that works on Categorized reads the status from here.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LeaveRequest implements Serializable, Categorized {
    @SerializedName("id")
    private int id;
    @SerializedName("userId")
    private int userId;
    @SerializedName("employeeName")
    private String employeeName;
    @SerializedName("appliedOn")
    private String appliedOn;
    @SerializedName("leaveId")
    private int leaveId;
    @SerializedName("leaveName")
    private String leaveName;
    @SerializedName("shortName")
    private String shortName;
    /**
     * A float, so fractional values such as 0.5 survive deserialization.
     */
    @SerializedName("balance")
    private float balance;
    @SerializedName("userRemark")
    private String userRemark;
    @SerializedName("approverRemark")
    private String approverRemark;
    @SerializedName("status")
    private String status;
    /**
     * validFrom, validTill and appliedOn stay strings, and nothing here parses them.
     */
    @SerializedName("validFrom")
    private String validFrom;
    @SerializedName("validTill")
    private String validTill;
    /**
     * isFullDay and isFirstHalf are separate flags, and this class does not tie them together.
     */
    @SerializedName("isFullDay")
    private boolean isFullDay;
    @SerializedName("isFirstHalf")
    private boolean isFirstHalf;
    @SerializedName("reportingManager")
    private String reportingManager;
    @SerializedName("approvedBy")
    private String approvedBy;

    public String getApprovedBy() {
        return approvedBy;
    }

    public String getAppliedOn() {
        return appliedOn;
    }

    public String getApproverRemark() {
        return approverRemark;
    }

    public float getBalance() {
        return balance;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public String getValidTill() {
        return validTill;
    }

    public int getId() {
        return id;
    }

    public String getLeaveName() {
        return leaveName;
    }

    public String getUserRemark() {
        return userRemark;
    }

    public String getReportingManager() {
        return reportingManager;
    }

    public String getValidFrom() {
        return validFrom;
    }

    @Override
    public String getStatus() {
        return status;
    }

    public int getUserId() {
        return userId;
    }

    public boolean isFirstHalf() {
        return isFirstHalf;
    }

    public boolean isFullDay() {
        return isFullDay;
    }
}
