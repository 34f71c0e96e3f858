/*
 * Represents one visitor request read from JSON: visitor details, host, timing, purpose, access
 * options, assigned and unassigned access points, cards, the processing trail and recent history.
 * Most values are exposed as they arrive. visitDateTime is kept as the raw string and turned into
 * a Date on demand by parseVisitDate, which getVisitTime and getVisitDateLabel then format for
 * display.
 */
package app.model;

import com.google.gson.annotations.SerializedName;
import io.realm.RealmList;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class VisitorRequest implements Serializable {

  @SerializedName("id")
  private int requestId;

  /**
   * Boxed Integer, so an absent visitor id stays null rather than 0; meetingId below works the
   * same way.
   */
  @SerializedName("visitorId")
  private Integer visitorId;

  /**
   * Gson fills visitorName from either the visitorName key or the name key.
   */
  @SerializedName(value = "visitorName", alternate = "name")
  private String visitorName;

  @SerializedName("email")
  private String email;

  @SerializedName("phone")
  private String phone;

  @SerializedName("status")
  private String status;

  @SerializedName("toMeet")
  private User toMeet;

  @SerializedName("createdAt")
  private Date createdAt;

  @SerializedName("checkInTime")
  private String checkInTime;

  @SerializedName("checkOutTime")
  private String checkOutTime;

  @SerializedName("meetingPurpose")
  private String meetingPurpose;

  @SerializedName("visitDateTime")
  private String visitDateTime;

  @SerializedName("meetingDuration")
  private int meetingDuration;

  @SerializedName("meetingId")
  private Integer meetingId;

  @SerializedName("comment")
  private String comment;

  @SerializedName("visitorPhoto")
  private String visitorPhoto;

  @SerializedName("photoIdProof")
  private String photoIdProof;

  @SerializedName("accessModes")
  private AccessOptions accessModes;

  @SerializedName("hostAdditionalInfo")
  private String hostAdditionalInfo;

  @SerializedName("visitorAdditionalInfo")
  private String visitorAdditionalInfo;

  @SerializedName("visitorTypes")
  private VisitStatusFilter visitorTypes;

  @SerializedName("permissionsAssigned")
  private RealmList<AccessPoint> permissionsAssigned;

  @SerializedName("permissionsNotAssigned")
  private RealmList<AccessPoint> permissionsNotAssigned;

  @SerializedName("meetingCards")
  private List<CredentialAssignment> meetingCards;

  @SerializedName("processedRequestData")
  private ApprovalTrail processedRequestData;

  @SerializedName("message")
  private String message;

  @SerializedName("recentHistory")
  private RealmList<AccessLog> recentHistory;

  /**
   * setRequestId and setVisitorName are the only setters; every other field changes only through
   * deserialisation.
   */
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
   * Formats the parsed visit instant as a 12-hour time with an English AM/PM marker, in the
   * default time zone; for example, 14:05 local time gives 02:05 PM. A new formatter is made on
   * each call, because SimpleDateFormat instances are not thread-safe.
   */
  public String getVisitTime() {
    SimpleDateFormat parser = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
    return parser.format(parseVisitDate());
  }

  public String getStatus() {
    return status;
  }

  /**
   * Returns the visitor name wherever the request is turned into text; this is null when no name
   * was bound.
   */
  @Override public String toString() {
    return visitorName;
  }

  public User getToMeet() {
    return toMeet;
  }

  /**
   * Uses the same parse as getVisitTime, but the label puts a two-digit day, the full English
   * month name and a four-digit year before the time.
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
   * The Z letter of SimpleDateFormat reads numeric offsets such as +0000, not a literal Z, so a
   * trailing Z is rewritten first: a value ending .000Z is parsed as .000+0000. Only a Z at the
   * very end is replaced.
   */
  public Date parseVisitDate() {
    String pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
    // Starts as the current time, which is what callers get if parsing fails: the stack trace is
    // printed and no exception reaches them. visitDateTime must not be null, because replaceAll is
    // called on it directly.
    Date date = new Date();
    try {
      date = format.parse(visitDateTime.replaceAll("Z$", "+0000"));
    } catch (ParseException e) {
      e.printStackTrace();
    }
    return date;
  }
}
