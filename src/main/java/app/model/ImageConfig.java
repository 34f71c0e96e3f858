/*
 * Image settings stored in Realm and mapped from JSON: height, width, a format string and a
 * quality int. Getters and setters only, with no range checks, so zero or negative values pass
 * through unchanged.
 */
package app.model;

import io.realm.RealmObject;
import com.google.gson.annotations.SerializedName;

public class ImageConfig extends RealmObject {
    @SerializedName("height")
    private int height;
    @SerializedName("width")
    private int width;
    @SerializedName("format")
    private String format;
    @SerializedName("quality")
    private int quality;

    public int getWidth() {
        return width;
    }

    public String getFormat() {
        return format;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public int getHeight() {
        return height;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public int getQuality() {
        return quality;
    }
}
