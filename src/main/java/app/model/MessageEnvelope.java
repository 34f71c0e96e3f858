/*
 * Builds an outgoing message that Gson turns into nested JSON. The envelope holds a type, a
 * version and a MessageBody; the body holds the routing fields, a timestamp, the user id and a
 * MessageDetails; that in turn wraps the response text in ResponseInfo and the org user and org
 * ids in AdditionalInfo. The envelope constructor creates the whole tree in one pass, so every
 * nested part is present once it returns.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MessageEnvelope implements Serializable {
    @SerializedName("messageType")
    public String messageType;
    @SerializedName("messageVersion")
    public int messageVersion;
    @SerializedName("messageData")
    public MessageBody messageData;

    public MessageEnvelope(String messageType, String response, String module, String subModule, String action, int userId, int orgUserId, int orgId) {
        this.messageType = messageType;
        // The version is fixed at 1 for every envelope built here.
        this.messageVersion = 1;
        this.messageData = new MessageBody(response, module, subModule, action, userId, orgUserId, orgId);
    }

    class MessageBody implements Serializable {
        /**
         * Every body names "app" as its sender.
         */
        @SerializedName("from")
        public String from = "app";
        @SerializedName("module")
        public String module;
        @SerializedName("subModule")
        public String subModule;
        @SerializedName("action")
        public String action;
        @SerializedName("time")
        public int time;
        @SerializedName("data")
        public MessageDetails data;
        @SerializedName("currentUserId")
        public int currentUserId;

        MessageBody(String response, String module, String subModule, String action, int userId, int orgUserId, int orgId) {
            this.module = module;
            this.subModule = subModule;
            this.action = action;
            // Whole seconds since the Unix epoch, truncated from milliseconds; for example,
            // 1,700,000,123,456 ms becomes 1,700,000,123.
            this.time = (int) (System.currentTimeMillis()/1000);
            // orgUserId and orgId are passed down into AdditionalInfo, while userId stays on the
            // body as currentUserId.
            this.data = new MessageDetails(response, orgUserId, orgId);
            this.currentUserId = userId;
        }
    }

    class MessageDetails implements Serializable {
        MessageDetails(String response, int orgUserId, int orgId) {
            this.response = new ResponseInfo(response);
            this.additionalInfo = new AdditionalInfo(orgUserId, orgId);
        }

        @SerializedName("response")
        public ResponseInfo response;
        @SerializedName("additionalInfo")
        public AdditionalInfo additionalInfo;
    }

    class AdditionalInfo implements Serializable {
        AdditionalInfo(int orgUserId, int orgId) {
            this.currentOrgUserId = orgUserId;
            this.currentOrgId = orgId;
        }
        @SerializedName("currentOrgUserId")
        public int currentOrgUserId;
        @SerializedName("currentOrgId")
        public int currentOrgId;
    }

    class ResponseInfo implements Serializable {

        ResponseInfo(String response) {
            this.message = response;
        }

        @SerializedName("message")
        public String message;
    }
}
