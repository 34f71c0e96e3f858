/*
 * Holds one record keyed by sub: device serial number, mobile and credential ids, mobile and
 * device times, old and new door mode values with an update reason, signal readings, response
 * time, optional debug JSON and a format version. The public constructor fills every field and
 * stamps version 1, leaving id at 0. The package-private constructor and setters let code in
 * app.access2 rebuild a record field by field. Gson exposes every field except id and sub.
 */
package app.access2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.JsonObject;

public class BleAccessUpdate {

  private long id;

  private String sub;

  @Expose
  @SerializedName ("deviceSerialNumber")
  private String deviceSerialNumber;

  @Expose
  @SerializedName ("mobileId")
  private int mobileId;

  /**
   * Boxed so a record may hold no credential, but the public constructor takes a plain long and so
   * always stores one; null can come only from setCredentialId.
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

  /**
   * The old and new door modes and the update reason are plain ints, so they are always present
   * and stay 0 in a record built by the no-arg constructor until set.
   */
  @Expose
  @SerializedName ("oldDoorMode")
  private int oldDoorMode;

  @Expose
  @SerializedName ("newDoorMode")
  private int newDoorMode;

  @Expose
  @SerializedName ("updateReason")
  private int updateReason;


  /**
   * Passed to the constructor as an int, so new records always carry it, while ackTxRssi,
   * responseTime and the channel fields may be null.
   */
  @Expose
  @SerializedName("ackRxRssi")
  private Integer ackRxRssi;


  @Expose
  @SerializedName("ackTxRssi")
  private Integer ackTxRssi;


  @Expose
  @SerializedName ("responseTime")
  private Long responseTime;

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
   * Format version of the record; the public constructor writes 1 and setVersion can replace it.
   */
  @Expose
  @SerializedName("version")
  private int version;

  /**
   * Leaves every field at its default, version included, for code in this package to fill through
   * setters.
   */
  BleAccessUpdate () {

  }

  public BleAccessUpdate(
    final String sub,
    final String deviceSerialNumber,
    final int mobileId,
    final long credentialId,
    final long accessMobileTime,
    final long accessDeviceTime,
    final int oldDoorMode,
    final int newDoorMode,
    final int updateReason,
    final int ackRxRssi,
    final Integer ackTxRssi,
    final Long responseTime,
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
    this.oldDoorMode = oldDoorMode;
    this.newDoorMode = newDoorMode;
    this.updateReason = updateReason;
    this.ackRxRssi = ackRxRssi;
    this.ackTxRssi = ackTxRssi;
    this.responseTime = responseTime;
    this.debugInfo = debugInfo;
    this.channelNo = channelNo;
    this.ackRssiChannel = ackRssiChannel;
    // format version of newly created records
    this.version = 1;
  }


  public String getDeviceSerialNumber () {

    return this.deviceSerialNumber;
  }

  public long getId () {

    return this.id;
  }

  public int getMobileId () {

    return this.mobileId;
  }


  public int getNewDoorMode() {
    return newDoorMode;
  }

  public int getOldDoorMode() {
    return oldDoorMode;
  }

  public Long getResponseTime() {
    return responseTime;
  }

  public String getSub () {

    return this.sub;
  }

  public int getUpdateReason() {
    return updateReason;
  }

  public long getAccessDeviceTime() {
    return accessDeviceTime;
  }


  public void setVersion(int version) {
    this.version = version;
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

  void setMobileId(int mobileId) {
    this.mobileId = mobileId;
  }

  void setAccessMobileTime(long accessMobileTime) {
    this.accessMobileTime = accessMobileTime;
  }

  public void setAckRxRssi(Integer ackRxRssi) {
    this.ackRxRssi = ackRxRssi;
  }

  public void setResponseTime(Long responseTime) {
    this.responseTime = responseTime;
  }

  void setSub(String sub) {
    this.sub = sub;
  }

  public Integer getAckRssiChannel() {
    return ackRssiChannel;
  }

  void setNewDoorMode(int newDoorMode) {
    this.newDoorMode = newDoorMode;
  }

  /**
   * Package-private, so only code in app.access2 can assign a stored record's key.
   */
  void setId(long id) {
    this.id = id;
  }

  public void setAckTxRssi(Integer ackTxRssi) {
    this.ackTxRssi = ackTxRssi;
  }

  public Integer getAckRxRssi() {
    return ackRxRssi;
  }

  void setOldDoorMode(int oldDoorMode) {
    this.oldDoorMode = oldDoorMode;
  }

  public void setChannelNo(Integer channelNo) {
    this.channelNo = channelNo;
  }

  public Integer getAckTxRssi() {
    return ackTxRssi;
  }

  void setUpdateReason(int updateReason) {
    this.updateReason = updateReason;
  }

  public Integer getChannelNo() {
    return channelNo;
  }

  public Long getCredentialId() {
    return credentialId;
  }

  public int getVersion() {
    return version;
  }

  public JsonObject getDebugInfo() {
    return debugInfo;
  }
}
