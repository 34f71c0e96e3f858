/*
 * Holds an account's visitor-registration switches: which visitor fields are shown or required,
 * host info, printing, access options, image settings, a terms file, photo ID and health
 * screening. It is a Realm object that Gson fills from JSON, and UserAccount holds one. Every
 * public is* and get* method reads through the matching *Value method of the proxy interface, and
 * only those methods touch the fields. Writes go through the set*Value methods, since no plainer
 * setters are declared.
 */
package app.model;

import com.google.gson.annotations.SerializedName;
import io.realm.RealmObject;
import io.realm.app_model_VisitorSettingsRealmProxyInterface;

public class VisitorSettings extends RealmObject implements app_model_VisitorSettingsRealmProxyInterface {

  @SerializedName("visitorNameEnabled")
  private boolean visitorNameEnabled;

  /**
   * additionalInfoEnabled is a separate flag from visitorAdditionalInfoEnabled and
   * hostAdditionalInfoEnabled, each with its own key and getter.
   */
  @SerializedName("additionalInfoEnabled")
  private boolean additionalInfoEnabled;

  @Override public boolean additionalInfoEnabledValue() {
    return additionalInfoEnabled;
  }

  @Override public void setAdditionalInfoEnabledValue(boolean additionalInfoEnabled) {
    this.additionalInfoEnabled = additionalInfoEnabled;
  }

  @SerializedName("visitorPhotoEnabled")
  private boolean visitorPhotoEnabled;

  /**
   * The key visitorAdditionalInfo has no Enabled suffix, yet it binds a boolean here; in
   * VisitorRequest the same key carries a string, so the two classes read it differently.
   */
  @SerializedName("visitorAdditionalInfo")
  private boolean visitorAdditionalInfoEnabled;

  /**
   * Likewise, hostAdditionalInfo is a boolean switch here but a string in VisitorRequest.
   */
  @SerializedName("hostAdditionalInfo")
  private boolean hostAdditionalInfoEnabled;

  @SerializedName("printVisitorDetailsEnabled")
  private boolean printVisitorDetailsEnabled;

  @SerializedName("visitorPhoneEnabled")
  private boolean visitorPhoneEnabled;

  @SerializedName("visitorEmailEnabled")
  private boolean visitorEmailEnabled;

  /**
   * visitorEmailRequired is independent of visitorEmailEnabled, so the two flags are read
   * separately and each has its own getter.
   */
  @SerializedName("visitorEmailRequired")
  private boolean visitorEmailRequired;

  @SerializedName("purposeOfMeetingEnabled")
  private boolean purposeOfMeetingEnabled;

  @SerializedName("meetingDurationEnabled")
  private boolean meetingDurationEnabled;

  @SerializedName("personToMeetEnabled")
  private boolean personToMeetEnabled;

  /**
   * Same AccessOptions type as VisitorRequest.accessModes.
   */
  @SerializedName("accessModes")
  private AccessOptions accessModes;

  @SerializedName("imageData")
  private ImageConfig imageData;

  @SerializedName("accessAssignmentEnabled")
  private boolean accessAssignmentEnabled;

  /**
   * visitorPrivilege and imageData have interface accessors but no is* or get* method, so they are
   * read through visitorPrivilegeValue and imageDataValue.
   */
  @SerializedName("visitorPrivilege")
  private boolean visitorPrivilege;

  /**
   * Terms file string returned by getTAndCFile; it stays null when the key is missing from the
   * JSON.
   */
  @SerializedName("tAndCFile")
  private String tAndCFile;

  @SerializedName("tAndCFormEnabled")
  private boolean tAndCFormEnabled;

  @SerializedName("photoIdEnabled")
  private boolean photoIdEnabled;

  @SerializedName("covidEnabled")
  private boolean covidEnabled;

  /**
   * Realm needs this public no-argument constructor. Gson uses it too, so missing keys leave flags
   * false and object fields null.
   */
  public VisitorSettings() {
  }

  @Override public void setVisitorEmailEnabledValue(boolean visitorEmailEnabled) {
    this.visitorEmailEnabled = visitorEmailEnabled;
  }

  @Override public String tAndCFileValue() {
    return tAndCFile;
  }

  /**
   * Goes through tAndCFileValue, like every other public getter.
   */
  public String getTAndCFile() {
    return tAndCFileValue();
  }

  @Override public void setAccessAssignmentEnabledValue(boolean accessAssignmentEnabled) {
    this.accessAssignmentEnabled = accessAssignmentEnabled;
  }

  @Override public void setPrintVisitorDetailsEnabledValue(boolean printVisitorDetailsEnabled) {
    this.printVisitorDetailsEnabled = printVisitorDetailsEnabled;
  }

  @Override public void setVisitorPhotoEnabledValue(boolean visitorPhotoEnabled) {
    this.visitorPhotoEnabled = visitorPhotoEnabled;
  }

  @Override public void setVisitorAdditionalInfoEnabledValue(boolean visitorAdditionalInfoEnabled) {
    this.visitorAdditionalInfoEnabled = visitorAdditionalInfoEnabled;
  }

  @Override public void setMeetingDurationEnabledValue(boolean meetingDurationEnabled) {
    this.meetingDurationEnabled = meetingDurationEnabled;
  }

  @Override public boolean visitorEmailRequiredValue() {
    return visitorEmailRequired;
  }

  public AccessOptions getAccessModes() {
    return accessModesValue();
  }

  @Override public boolean purposeOfMeetingEnabledValue() {
    return purposeOfMeetingEnabled;
  }

  public boolean isAccessAssignmentEnabled() {
    return accessAssignmentEnabledValue();
  }

  public boolean isAdditionalInfoEnabled() {
    return additionalInfoEnabledValue();
  }

  @Override public boolean covidEnabledValue() {
    return covidEnabled;
  }

  public boolean isCovidEnabled() {
    return covidEnabledValue();
  }

  public boolean isHostAdditionalInfoEnabled() {
    return hostAdditionalInfoEnabledValue();
  }

  public boolean isMeetingDurationEnabled() {
    return meetingDurationEnabledValue();
  }

  public boolean isPersonToMeetEnabled() {
    return personToMeetEnabledValue();
  }

  public boolean isPhotoIdEnabled() {
    return photoIdEnabledValue();
  }

  public boolean isPrintVisitorDetailsEnabled() {
    return printVisitorDetailsEnabledValue();
  }

  public boolean isPurposeOfMeetingEnabled() {
    return purposeOfMeetingEnabledValue();
  }

  public boolean isVisitorAdditionalInfoEnabled() {
    return visitorAdditionalInfoEnabledValue();
  }

  public boolean isVisitorEmailEnabled() {
    return visitorEmailEnabledValue();
  }

  public boolean isVisitorEmailRequired() {
    return visitorEmailRequiredValue();
  }

  public boolean isVisitorNameEnabled() {
    return visitorNameEnabledValue();
  }

  public boolean isVisitorPhoneEnabled() {
    return visitorPhoneEnabledValue();
  }

  public boolean isVisitorPhotoEnabled() {
    return visitorPhotoEnabledValue();
  }

  public boolean isTAndCFormEnabled() {
    return tAndCFormEnabledValue();
  }

  @Override public void setVisitorPrivilegeValue(boolean visitorPrivilege) {
    this.visitorPrivilege = visitorPrivilege;
  }

  @Override public boolean accessAssignmentEnabledValue() {
    return accessAssignmentEnabled;
  }

  @Override public void setPurposeOfMeetingEnabledValue(boolean purposeOfMeetingEnabled) {
    this.purposeOfMeetingEnabled = purposeOfMeetingEnabled;
  }

  @Override public ImageConfig imageDataValue() {
    return imageData;
  }

  @Override public void setVisitorEmailRequiredValue(boolean visitorEmailRequired) {
    this.visitorEmailRequired = visitorEmailRequired;
  }

  @Override public boolean hostAdditionalInfoEnabledValue() {
    return hostAdditionalInfoEnabled;
  }

  @Override public void setVisitorPhoneEnabledValue(boolean visitorPhoneEnabled) {
    this.visitorPhoneEnabled = visitorPhoneEnabled;
  }

  @Override public void setAccessModesValue(AccessOptions accessModes) {
    this.accessModes = accessModes;
  }

  @Override public void setPhotoIdEnabledValue(boolean photoIdEnabled) {
    this.photoIdEnabled = photoIdEnabled;
  }

  @Override public boolean personToMeetEnabledValue() {
    return personToMeetEnabled;
  }

  @Override public boolean printVisitorDetailsEnabledValue() {
    return printVisitorDetailsEnabled;
  }

  @Override public boolean tAndCFormEnabledValue() {
    return tAndCFormEnabled;
  }

  @Override public boolean photoIdEnabledValue() {
    return photoIdEnabled;
  }

  @Override public void setPersonToMeetEnabledValue(boolean personToMeetEnabled) {
    this.personToMeetEnabled = personToMeetEnabled;
  }

  @Override public boolean meetingDurationEnabledValue() {
    return meetingDurationEnabled;
  }

  @Override public void setImageDataValue(ImageConfig imageData) {
    this.imageData = imageData;
  }

  @Override public AccessOptions accessModesValue() {
    return accessModes;
  }

  @Override public void setTAndCFileValue(String tAndCFile) {
    this.tAndCFile = tAndCFile;
  }

  @Override public boolean visitorPhotoEnabledValue() {
    return visitorPhotoEnabled;
  }

  @Override public void setTAndCFormEnabledValue(boolean tAndCFormEnabled) {
    this.tAndCFormEnabled = tAndCFormEnabled;
  }

  @Override public boolean visitorPrivilegeValue() {
    return visitorPrivilege;
  }

  @Override public boolean visitorEmailEnabledValue() {
    return visitorEmailEnabled;
  }

  @Override public boolean visitorAdditionalInfoEnabledValue() {
    return visitorAdditionalInfoEnabled;
  }

  @Override public void setCovidEnabledValue(boolean covidEnabled) {
    this.covidEnabled = covidEnabled;
  }

  @Override public void setVisitorNameEnabledValue(boolean visitorNameEnabled) {
    this.visitorNameEnabled = visitorNameEnabled;
  }

  @Override public boolean visitorPhoneEnabledValue() {
    return visitorPhoneEnabled;
  }

  /**
   * Builds one line from seven of the flags, in the order written, followed by the terms file. A
   * null file appears as the text null.
   */
  @Override public String toString() {
    return visitorNameEnabledValue()
        + ", "
        + visitorPhoneEnabledValue()
        + ", "
        + visitorEmailEnabledValue()
        + ", "
        + visitorEmailRequiredValue()
        + ", "
        + purposeOfMeetingEnabledValue()
        + ", "
        + meetingDurationEnabledValue()
        + accessAssignmentEnabledValue()
        + " "
        + tAndCFileValue();
  }

  @Override public boolean visitorNameEnabledValue() {
    return visitorNameEnabled;
  }

  @Override public void setHostAdditionalInfoEnabledValue(boolean hostAdditionalInfoEnabled) {
    this.hostAdditionalInfoEnabled = hostAdditionalInfoEnabled;
  }
}
