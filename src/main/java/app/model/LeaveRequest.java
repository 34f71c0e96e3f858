package app.model;

import serialization.ConfigField;

import java.io.Serializable;

/**
 * One leave application, read through getters only. Dates are kept as the strings received, with
 * no parsing.
 */
public class LeaveRequest implements Serializable, Categorized {
    @ConfigField("id")
    private int id;
    @ConfigField("userId")
    private int userId;
    @ConfigField("employeeName")
    private String employeeName;
    @ConfigField("appliedOn")
    private String appliedOn;
    @ConfigField("leaveId")
    private int leaveId;
    @ConfigField("leaveName")
    private String leaveName;
    @ConfigField("shortName")
    private String shortName;
    /**
     * balance is a float, so fractional values such as 0.5 fit.
     */
    @ConfigField("balance")
    private float balance;
    @ConfigField("userRemark")
    private String userRemark;
    @ConfigField("approverRemark")
    private String approverRemark;
    @ConfigField("status")
    private String status;
    @ConfigField("validFrom")
    private String validFrom;
    @ConfigField("validTill")
    private String validTill;
    /**
     * isFullDay and isFirstHalf are separate flags. Nothing here ties one to the other.
     */
    @ConfigField("isFullDay")
    private boolean isFullDay;
    @ConfigField("isFirstHalf")
    private boolean isFirstHalf;
    @ConfigField("reportingManager")
    private String reportingManager;
    @ConfigField("approvedBy")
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

    /**
     * This getter satisfies Categorized. status is returned as the raw string.
     */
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
