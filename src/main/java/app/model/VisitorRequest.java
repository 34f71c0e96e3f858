package app.model;

import serialization.ConfigField;
import io.realm.RealmList;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Request record filled from keyed fields. It is Serializable, so every field type, including the
 * nested models and the RealmLists, must be serializable too when an instance is passed that way.
 */
public class VisitorRequest implements Serializable {

  @ConfigField("id")
  private int requestId;

  @ConfigField("visitorId")
  private Integer visitorId;

  /**
   * This field can arrive under either key, visitorName or name.
   */
  @ConfigField(value = "visitorName", alternate = "name")
  private String visitorName;

  @ConfigField("email")
  private String email;

  @ConfigField("phone")
  private String phone;

  @ConfigField("status")
  private String status;

  @ConfigField("toMeet")
  private User toMeet;

  @ConfigField("createdAt")
  private Date createdAt;

  @ConfigField("checkInTime")
  private String checkInTime;

  @ConfigField("checkOutTime")
  private String checkOutTime;

  @ConfigField("meetingPurpose")
  private String meetingPurpose;

  @ConfigField("visitDateTime")
  private String visitDateTime;

  @ConfigField("meetingDuration")
  private int meetingDuration;

  @ConfigField("meetingId")
  private Integer meetingId;

  @ConfigField("comment")
  private String comment;

  @ConfigField("visitorPhoto")
  private String visitorPhoto;

  @ConfigField("photoIdProof")
  private String photoIdProof;

  @ConfigField("accessModes")
  private AccessOptions accessModes;

  @ConfigField("hostAdditionalInfo")
  private String hostAdditionalInfo;

  @ConfigField("visitorAdditionalInfo")
  private String visitorAdditionalInfo;

  @ConfigField("visitorTypes")
  private VisitStatusFilter visitorTypes;

  @ConfigField("permissionsAssigned")
  private RealmList<AccessPoint> permissionsAssigned;

  @ConfigField("permissionsNotAssigned")
  private RealmList<AccessPoint> permissionsNotAssigned;

  @ConfigField("meetingCards")
  private List<CredentialAssignment> meetingCards;

  @ConfigField("processedRequestData")
  private ApprovalTrail processedRequestData;

  @ConfigField("message")
  private String message;

  @ConfigField("recentHistory")
  private RealmList<AccessLog> recentHistory;

  public void setRequestId(int requestId) {
    this.requestId = requestId;
  }

  public void setVisitorName(String visitorName) {
    this.visitorName = visitorName;
  }

  public AccessOptions getAccessModes() {
    return accessModes;
  }

  public String getHostAdditionalInfo() {
    return hostAdditionalInfo;
  }

  public String getCheckInTime() {
    return checkInTime;
  }

  public String getCheckOutTime() {
    return checkOutTime;
  }

  public String getComment() {
    return comment;
  }

  public String getEmail() {
    return email;
  }

  public String getVisitDateTime() {
    return visitDateTime;
  }

  public int getRequestId() {
    return requestId;
  }

  public List<CredentialAssignment> getMeetingCards() {
    return meetingCards;
  }

  public int getMeetingDuration() {
    return meetingDuration;
  }

  public Integer getMeetingId() {
    return meetingId;
  }

  public String getVisitorName() {
    return visitorName;
  }

  public RealmList<AccessPoint> getPermissionsAssigned() {
    return permissionsAssigned;
  }

  public RealmList<AccessPoint> getPermissionsNotAssigned() {
    return permissionsNotAssigned;
  }

  public String getPhone() {
    return phone;
  }

  public String getPhotoIdProof() {
    return photoIdProof;
  }

  public ApprovalTrail getProcessedRequestData() {
    return processedRequestData;
  }

  public String getMeetingPurpose() {
    return meetingPurpose;
  }

  /**
   * 12-hour clock time of the visit, such as 09:30 PM, in the device's default time zone. It falls
   * back to the current time when the stored value cannot be parsed.
   */
  public String getVisitTime() {
    SimpleDateFormat parser = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
    return parser.format(parseVisitDate());
  }

  public String getStatus() {
    return status;
  }

  /**
   * Gives the visitor name alone, or null when none was set, so anything that renders this object
   * as text shows just that.
   */
  @Override public String toString() {
    return visitorName;
  }

  public User getToMeet() {
    return toMeet;
  }

  /**
   * Day, full English month name, year and 12-hour time, from the same parse and the same fallback
   * to now.
   */
  public String getVisitDateLabel() {
    SimpleDateFormat parser = new SimpleDateFormat("dd MMMM yyyy, hh:mm a", Locale.ENGLISH);
    return parser.format(parseVisitDate());
  }

  public String getVisitorAdditionalInfo() {
    return visitorAdditionalInfo;
  }

  public Integer getVisitorId() {
    return visitorId;
  }

  public String getVisitorPhoto() {
    return visitorPhoto;
  }

  /**
   * Expects ISO-like text with milliseconds. Text without them fails to parse, and the current
   * time is returned instead. A null visitDateTime throws before parsing starts.
   */
  public Date parseVisitDate() {
    String pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
    Date date = new Date();
    try {
      // Pattern letter Z accepts an offset such as +0000 but not a literal Z, so only a trailing Z
      // is rewritten. A value ending in .000Z becomes .000+0000.
      date = format.parse(visitDateTime.replaceAll("Z$", "+0000"));
    } catch (ParseException e) {
      e.printStackTrace();
    }
    return date;
  }
}
