/*
 * Models one event log message for Gson: a message type string plus a nested MessageData.
 * MessageData carries the module, version, mobile id, times, a free-form JSON object and a delayed
 * flag. Both classes offer empty constructors with setters, so a reader can fill an instance field
 * by field, and full constructors for building new messages. The local id sits outside the JSON
 * mapping.
 */
package app.access2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EventLog {
  private long id;

  @Expose
  @SerializedName("messageData")
  private EventLog.MessageData messageData;

  @Expose
  @SerializedName("messageType")
  private String messageType;

  public EventLog() {
  }

  public EventLog(
    EventLog.MessageData messageData,
    String messageType
  ) {
    this.messageData = messageData;
    this.messageType = messageType;
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public void setMessageData(EventLog.MessageData messageData) {
    this.messageData = messageData;
  }

  public void setMessageType(String messageType) {
    this.messageType = messageType;
  }

  public EventLog.MessageData getMessageData() {
    return messageData;
  }

  public String getMessageType() {
    return messageType;
  }

  public static class MessageData {
    @Expose
    @SerializedName("module")
    private String module;

    @Expose
    @SerializedName("version")
    private int version;

    @Expose
    @SerializedName("mobileId")
    private long mobileId;

    @Expose
    @SerializedName("mobileTime")
    private long mobileTime;

    /**
     * Kept as a raw Gson tree, so its contents follow no fixed shape.
     */
    @Expose
    @SerializedName("data")
    private com.google.gson.JsonObject data;

    @Expose
    @SerializedName("apiCalledMobileTime")
    private long apiCalledMobileTime;

    /**
     * A primitive, so an instance made with the empty constructor starts with false here and 0 in
     * the numeric fields.
     */
    @Expose
    @SerializedName("delayed")
    private boolean delayed;

    public MessageData() {
    }

    public MessageData(
      String module,
      int version,
      long mobileId,
      long mobileTime,
      com.google.gson.JsonObject data,
      long apiCalledMobileTime,
      boolean delayed
    ) {
      this.module = module;
      this.version = version;
      this.mobileId = mobileId;
      this.mobileTime = mobileTime;
      this.data = data;
      this.apiCalledMobileTime = apiCalledMobileTime;
      this.delayed = delayed;
    }

    public com.google.gson.JsonObject getData() {
      return data;
    }

    public void setVersion(int version) {
      this.version = version;
    }

    public void setApiCalledMobileTime(long apiCalledMobileTime) {
      this.apiCalledMobileTime = apiCalledMobileTime;
    }

    public void setModule(String module) {
      this.module = module;
    }

    public void setData(com.google.gson.JsonObject data) {
      this.data = data;
    }

    public void setDelayed(boolean delayed) {
      this.delayed = delayed;
    }

    public long getMobileId() {
      return mobileId;
    }

    public void setMobileId(long mobileId) {
      this.mobileId = mobileId;
    }

    public long getMobileTime() {
      return mobileTime;
    }

    public void setMobileTime(long mobileTime) {
      this.mobileTime = mobileTime;
    }

    public String getModule() {
      return module;
    }

    public int getVersion() {
      return version;
    }
  }
}
