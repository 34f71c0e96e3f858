/*
 * Stores one notification as a Realm object that is also Gson-bound and Serializable. The public
 * getters and setters never touch fields directly. Each one calls the matching *Value method of
 * the proxy interface, and only those methods read or write the fields. A subclass that overrides
 * a *Value method therefore changes what the public accessor sees, so new accessors should take
 * the same route.
 */
package app.model;

import io.realm.RealmObject;
import io.realm.app_model_Notification2RealmProxyInterface;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class Notification2 extends RealmObject implements Serializable, app_model_Notification2RealmProxyInterface {

  @SerializedName("id")
  private int notificationId;

  @SerializedName("title")
  private String title;

  @SerializedName("message")
  private String message;

  @SerializedName("read")
  private boolean read;

  @SerializedName("intentUrl")
  private String intentUrl;

  @SerializedName("popupDisplayed")
  private boolean popupDisplayed;

  @SerializedName("notificationType")
  private String notificationType;

  /**
   * sentAt is a Date, so the Gson date handling in use decides how the JSON string becomes a Date.
   */
  @SerializedName("sentAt")
  private Date sentAt;

  @SerializedName("organisationId")
  private int organisationId;

  /**
   * Realm needs this public no-argument constructor. Gson uses it too, leaving keys missing from
   * the JSON at their field defaults.
   */
  public Notification2() {
  }

  @Override public String intentUrlValue() {
    return intentUrl;
  }

  @Override public Date sentAtValue() {
    return sentAt;
  }

  @Override public String titleValue() {
    return title;
  }

  public int getNotificationId() {
    return notificationIdValue();
  }

  /**
   * Interface setter that the public setPopupDisplayed calls. Writing the field here, rather than
   * in setPopupDisplayed, keeps the same routing that every other property uses.
   */
  @Override public void setPopupDisplayedValue(boolean popupDisplayed) {
    this.popupDisplayed = popupDisplayed;
  }

  public String getIntentUrl() {
    return intentUrlValue();
  }

  public String getMessage() {
    return messageValue();
  }

  public String getNotificationType() {
    return notificationTypeValue();
  }

  public Date getSentAt() {
    return sentAtValue();
  }

  public String getTitle() {
    return titleValue();
  }

  public boolean isPopupDisplayed() {
    return isPopupDisplayedValue();
  }

  public boolean isRead() {
    return isReadValue();
  }

  public void setNotificationId(int notificationId) {
    setNotificationIdValue(notificationId);
  }

  public void setIntentUrl(String intentUrl) {
    setIntentUrlValue(intentUrl);
  }

  public void setMessage(String message) {
    setMessageValue(message);
  }

  public void setNotificationType(String notificationType) {
    setNotificationTypeValue(notificationType);
  }

  /**
   * organisationId has a public setter but no public getter, so the value is read back through
   * organisationIdValue.
   */
  public void setOrganisationId(int organisationId) {
    setOrganisationIdValue(organisationId);
  }

  public void setPopupDisplayed(boolean popupDisplayed) {
    setPopupDisplayedValue(popupDisplayed);
  }

  /**
   * setRead and setPopupDisplayed change flags after creation. On a Realm-managed instance, such
   * writes need an open write transaction.
   */
  public void setRead(boolean read) {
    setReadValue(read);
  }

  public void setSentAt(Date sentAt) {
    setSentAtValue(sentAt);
  }

  public void setTitle(String title) {
    setTitleValue(title);
  }

  @Override public String notificationTypeValue() {
    return notificationType;
  }

  @Override public void setNotificationIdValue(int notificationId) {
    this.notificationId = notificationId;
  }

  @Override public void setIntentUrlValue(String intentUrl) {
    this.intentUrl = intentUrl;
  }

  @Override public boolean isPopupDisplayedValue() {
    return popupDisplayed;
  }

  @Override public void setNotificationTypeValue(String notificationType) {
    this.notificationType = notificationType;
  }

  @Override public void setReadValue(boolean read) {
    this.read = read;
  }

  @Override public void setSentAtValue(Date sentAt) {
    this.sentAt = sentAt;
  }

  @Override public String messageValue() {
    return message;
  }

  @Override public int organisationIdValue() {
    return organisationId;
  }

  @Override public boolean isReadValue() {
    return read;
  }

  @Override public void setOrganisationIdValue(int organisationId) {
    this.organisationId = organisationId;
  }

  @Override public void setMessageValue(String message) {
    this.message = message;
  }

  @Override public void setTitleValue(String title) {
    this.title = title;
  }

  @Override public int notificationIdValue() {
    return notificationId;
  }
}
