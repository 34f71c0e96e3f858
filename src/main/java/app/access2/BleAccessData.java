/*
 * Holds one access record keyed by sub: device serial number, mobile and credential ids, mobile
 * and device times, a custom parameter, access mode, signal readings, unlock delay, optional debug
 * JSON and a format version. The public constructor fills every field and stamps version 5,
 * leaving id at 0 for the database to assign. The package-private constructor and setters let code
 * in app.access2 rebuild a stored record field by field. Gson exposes every field except id and
 * sub.
 */
package app.access2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.JsonObject;

public class BleAccessData {

  private long id;

  private String sub;

  @Expose
  @SerializedName ("deviceSerialNumber")
  private String deviceSerialNumber;

  @Expose
  @SerializedName ("mobileId")
  private int mobileId;

  /**
   * Boxed so a record can hold no credential, yet the public constructor takes a plain long and so
   * always stores one; null arrives only through setCredentialId.
   */
  @Expose
  @SerializedName ("credentialId")
  private Long credentialId;

  @Expose
  @SerializedName( "accessMobileTime")
  private long accessMobileTime;

  @Expose
  @SerializedName("accessDeviceTime")
  private long accessDeviceTime;

  @Expose
  @SerializedName("customParameter")
  private int customParameter;

  @Expose
  @SerializedName("mobileAccessMode")
  private String mobileAccessMode;

  /**
   * The constructor takes a plain int for this one, so new records always carry it, while
   * ackTxRssi may be null.
   */
  @Expose
  @SerializedName("ackRxRssi")
  private Integer ackRxRssi;

  @Expose
  @SerializedName("ackTxRssi")
  private Integer ackTxRssi;

  @Expose
  @SerializedName("unlockDelay")
  private Long unlockDelay;

  /**
   * Kept as a parsed JSON tree; storage turns it into text and back.
   */
  @Expose
  @SerializedName("debugInfo")
  private JsonObject debugInfo;

  @Expose
  @SerializedName("channelNo")
  private Integer channelNo;

  @Expose
  @SerializedName("ackRssiChannel")
  private Integer ackRssiChannel;

  /**
   * Marks the layout a record was written with; records rebuilt from storage get their stored
   * value through setVersion instead of the constructor's 5.
   */
  @Expose
  @SerializedName("version")
  private int version;

  /**
   * Leaves every field at its default, version 0 included, until setters fill it.
   */
  BleAccessData () {

  }

  public BleAccessData(
    final String sub,
    final String deviceSerialNumber,
    final int mobileId,
    final long credentialId,
    final long accessMobileTime,
    final long accessDeviceTime,
    final int customParameter,
    final String mobileAccessMode,
    final int ackRxRssi,
    final Integer ackTxRssi,
    final Long unlockDelay,
    final JsonObject debugInfo,
    final Integer channelNo,
    final Integer ackRssiChannel
  ) {
    this.sub = sub;
    this.deviceSerialNumber = deviceSerialNumber;
    this.mobileId = mobileId;
    this.credentialId = credentialId;
    this.accessMobileTime = accessMobileTime;
    this.accessDeviceTime = accessDeviceTime;
    this.customParameter = customParameter;
    this.mobileAccessMode = mobileAccessMode;
    this.ackRxRssi = ackRxRssi;
    this.ackTxRssi = ackTxRssi;
    this.unlockDelay = unlockDelay;
    this.debugInfo = debugInfo;
    this.channelNo = channelNo;
    this.ackRssiChannel = ackRssiChannel;
    // format version of newly created records
    this.version = 5;
  }

  public String getDeviceSerialNumber () {

    return this.deviceSerialNumber;
  }

  public long getId () {

    return this.id;
  }

  public String getMobileAccessMode () {

    return this.mobileAccessMode;
  }

  public int getMobileId () {

    return this.mobileId;
  }

  public String getSub () {

    return this.sub;
  }

  public Long getUnlockDelay () {

    return this.unlockDelay;
  }


  public long getAccessDeviceTime() {
    return accessDeviceTime;
  }

  /**
   * Package-private setters like this one can be called only from app.access2, so code elsewhere
   * cannot change these fields.
   */
  void setCustomParameter(int customParameter) {
    this.customParameter = customParameter;
  }

  void setAccessDeviceTime(long accessDeviceTime) {
    this.accessDeviceTime = accessDeviceTime;
  }

  public void setAckRssiChannel(Integer ackRssiChannel) {
    this.ackRssiChannel = ackRssiChannel;
  }

  public void setCredentialId(Long credentialId) {
    this.credentialId = credentialId;
  }

  void setDeviceSerialNumber(String deviceSerialNumber) {
    this.deviceSerialNumber = deviceSerialNumber;
  }

  public void setDebugInfo(JsonObject debugInfo) {
    this.debugInfo = debugInfo;
  }

  public long getAccessMobileTime() {
    return accessMobileTime;
  }

  public void setVersion(int version) {
    this.version = version;
  }

  void setAccessMobileTime(long accessMobileTime) {
    this.accessMobileTime = accessMobileTime;
  }

  public void setAckRxRssi(Integer ackRxRssi) {
    this.ackRxRssi = ackRxRssi;
  }

  public void setUnlockDelay(Long unlockDelay) {
    this.unlockDelay = unlockDelay;
  }

  void setMobileAccessMode(String mobileAccessMode) {
    this.mobileAccessMode = mobileAccessMode;
  }

  public Integer getAckRssiChannel() {
    return ackRssiChannel;
  }

  void setMobileId(int mobileId) {
    this.mobileId = mobileId;
  }

  /**
   * Package-private, so only code in app.access2 can copy a database-assigned key onto a record
   * read back.
   */
  void setId(long id) {
    this.id = id;
  }

  public void setAckTxRssi(Integer ackTxRssi) {
    this.ackTxRssi = ackTxRssi;
  }

  void setSub(String sub) {
    this.sub = sub;
  }

  public Integer getAckRxRssi() {
    return ackRxRssi;
  }

  public void setChannelNo(Integer channelNo) {
    this.channelNo = channelNo;
  }

  public Integer getAckTxRssi() {
    return ackTxRssi;
  }

  public Integer getChannelNo() {
    return channelNo;
  }

  public Long getCredentialId() {
    return credentialId;
  }

  public int getCustomParameter() {
    return customParameter;
  }

  public int getVersion() {
    return version;
  }

  public JsonObject getDebugInfo() {
    return debugInfo;
  }
}
