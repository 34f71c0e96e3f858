/*
 * Models a leave or holiday entry from JSON: applicant, dates, balance, remarks, status, approver
 * and holiday id and name. It implements Categorized, and its category string tells header rows
 * apart from regular entries. The one-argument constructor builds a header row that carries only a
 * validFrom string and the category HOLIDAY_HEADER. Parsed entries take their category from the
 * JSON category key instead. Only category and validFrom have setters, so every other value comes
 * solely from parsing.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Holiday implements Serializable, Categorized {

    @SerializedName("id")
    private int id;
    @SerializedName("userId")
    private int userId;
    @SerializedName("employeeName")
    private String employeeName;
    @SerializedName("appliedOn")
    private String appliedOn;
    @SerializedName("shortName")
    private String shortName;
    /**
     * A whole-number balance, which is 0 when the JSON leaves it out.
     */
    @SerializedName("balance")
    private int balance;
    @SerializedName("userRemark")
    private String userRemark;
    @SerializedName("approverRemark")
    private String approverRemark;
    @SerializedName("status")
    private String status;
    @SerializedName("validFrom")
    private String validFrom;
    @SerializedName("validTill")
    private String validTill;
    @SerializedName("reportingManager")
    private String reportingManager;
    @SerializedName("approvedBy")
    private String approvedBy;
    @SerializedName("holidayId")
    private int holidayId;
    @SerializedName("holidayName")
    private String holidayName;
    /**
     * Holds HOLIDAY_HEADER for rows made by the constructor; otherwise it holds whatever value the
     * server sent.
     */
    @SerializedName("category")
    private String category;

    /**
     * Passing a date string gives an item whose getValidFrom returns that string and whose
     * getCategory returns HOLIDAY_HEADER. getId and getBalance return 0, and getHolidayName,
     * getStatus and the other strings return null.
     */
    public Holiday(String validFrom) {
        setValidFrom(validFrom);
        setCategory("HOLIDAY_HEADER");
    }

    public String getApprovedBy() {
        return approvedBy;
    }

    public String getAppliedOn() {
        return appliedOn;
    }

    public String getApproverRemark() {
        return approverRemark;
    }

    public int getBalance() {
        return balance;
    }

    public String getCategory() {
        return category;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public String getValidTill() {
        return validTill;
    }

    public int getHolidayId() {
        return holidayId;
    }

    public String getHolidayName() {
        return holidayName;
    }

    public int getId() {
        return id;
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

    public String getStatus() {
        return status;
    }

    public int getUserId() {
        return userId;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Used by the constructor, and callers can also use it to change an entry's start string.
     */
    public void setValidFrom(String validFrom) {
        this.validFrom = validFrom;
    }
}
