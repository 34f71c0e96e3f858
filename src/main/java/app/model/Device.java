/*
 * Stores a device record in Realm as read from JSON: id, MAC id, type, encryption key and BLE
 * connection mode. It has no accessors.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

@SuppressWarnings("ALL")
public class Device extends RealmObject
{
    @SerializedName("id")
    private int id;
    @SerializedName("mac_id")
    private String macId;
    @SerializedName("device_type")
    private String deviceType;
    @SerializedName("encryptionKey")
    private String encryptionKey;
    @SerializedName("bleConnectionMode")
    private boolean bleConnectionMode;

	
	/**
	 * Empty public constructor, as Realm requires.
	 */
	public Device()
	{

	}


}
