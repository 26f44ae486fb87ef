/*
 * Immutable video profile values that round-trip through JSON under the same five keys;
 * ProfileBuffer stores probed profiles as these.
 */
package com.evtelix.mobile.stream.codec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A video encoding profile: the CamcorderProfile quality it comes from and what the encoder needs.
 */
public class ProfileSettings {
    /**
     * A CamcorderProfile quality constant from the probe, or -1 for a profile made from the
     * preview size.
     */
    public final int quality;
    public final int width;
    public final int height;
    public final int frameRate;
    public final int bitRate;

    public ProfileSettings(int quality, int width, int height, int frameRate, int bitRate) {
        this.quality = quality;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.bitRate = bitRate;
    }

    /**
     * For example, 1280 by 720 gives "1280x720", the form that
     * ProfileBuffer.getProfileForResolution compares against.
     */
    public String getResolution() {
        return width + "x" + height;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("quality", quality).put("width", width).put("height", height)
                .put("frameRate", frameRate).put("bitRate", bitRate);
    }

    /**
     * Every key is required, and a missing one throws JSONException.
     */
    public static ProfileSettings fromJson(JSONObject json) throws JSONException {
        return new ProfileSettings(json.getInt("quality"), json.getInt("width"), json.getInt("height"),
                json.getInt("frameRate"), json.getInt("bitRate"));
    }
}
