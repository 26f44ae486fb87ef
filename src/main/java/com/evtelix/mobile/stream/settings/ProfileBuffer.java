/*
 * Holds probed video profiles grouped by camera facing, in the order they were added, plus one
 * optional audio setting. EncodeSession fills it during the probe, writes it to PropertyStore with
 * toJson and rebuilds it with fromJson. The lookups then pick a profile by quality, by resolution
 * or by largest area. The JSON has one array per facing, keyed by enum name, and the audio fields
 * appear only when audio was set.
 */
package com.evtelix.mobile.stream.settings;

import com.evtelix.mobile.stream.codec.AudioSettings;
import com.evtelix.mobile.stream.codec.ProfileSettings;
import com.evtelix.mobile.stream.codec.video.CameraManager.CameraType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The video profiles that each camera of the device can encode, and the audio settings that its
 * microphone and AAC encoder accept.
 */
public class ProfileBuffer {

    public static class ProfileBufferException extends Exception {
        public ProfileBufferException(String message) {
            super(message);
        }
    }

    /**
     * EnumMap keeps facings in enum order, so toJson writes BACK before FRONT; a facing becomes a
     * key only once a profile has been added for it.
     */
    private final Map<CameraType, List<ProfileSettings>> mProfiles = new EnumMap<>(CameraType.class);
    private AudioSettings mAudioSettings;

    public void add(CameraType type, ProfileSettings profile) {
        // The list is created on the first add for a facing; duplicates are not checked, so adding
        // a profile twice stores it twice.
        List<ProfileSettings> profiles = mProfiles.get(type);
        if (profiles == null) {
            profiles = new ArrayList<>();
            mProfiles.put(type, profiles);
        }
        profiles.add(profile);
    }

    public boolean isEmpty() {
        // True only when no facing has any profile; audio settings do not count.
        return mProfiles.isEmpty();
    }

    public AudioSettings getAudioSettings() {
        return mAudioSettings;
    }

    public void setAudioSettings(AudioSettings audioSettings) {
        mAudioSettings = audioSettings;
    }

    /**
     * @param resolution width and height as "WxH"
     * @return the camera's profile of that size, or null
     */
    public ProfileSettings getProfileForResolution(CameraType type, String resolution) {
        List<ProfileSettings> profiles = mProfiles.get(type);
        if (profiles != null) {
            for (ProfileSettings profile : profiles) {
                if (profile.getResolution().equals(resolution)) {
                    return profile;
                }
            }
        }
        return null;
    }

    public ProfileSettings getProfileForQuality(CameraType type, int quality) {
        List<ProfileSettings> profiles = mProfiles.get(type);
        if (profiles != null) {
            // The first profile with that quality in add order wins; an unknown quality or facing
            // gives null rather than an exception, unlike getHighProfile.
            for (ProfileSettings profile : profiles) {
                if (profile.quality == quality) {
                    return profile;
                }
            }
        }
        return null;
    }

    /**
     * @return the camera's largest profile
     * @throws ProfileBufferException when the camera has none
     */
    public ProfileSettings getHighProfile(CameraType type) throws ProfileBufferException {
        ProfileSettings high = null;
        List<ProfileSettings> profiles = mProfiles.get(type);
        if (profiles != null) {
            for (ProfileSettings profile : profiles) {
                // Compares pixel area and keeps the earlier profile on a tie; for example,
                // 1920x1080 (2073600 pixels) beats 1280x720 (921600).
                if (high == null || profile.width * profile.height > high.width * high.height) {
                    high = profile;
                }
            }
        }
        if (high == null) {
            throw new ProfileBufferException("No profile for the " + type + " camera");
        }
        return high;
    }

    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<CameraType, List<ProfileSettings>> entry : mProfiles.entrySet()) {
            JSONArray profiles = new JSONArray();
            for (ProfileSettings profile : entry.getValue()) {
                profiles.put(profile.toJson());
            }
            json.put(entry.getKey().name(), profiles);
        }
        // Audio is written only when set, and fromJson restores it only when audioSamplingRate is
        // present.
        if (mAudioSettings != null) {
            // The rate is stored by enum name, such as HZ_44100, so the enum names are part of the
            // stored format.
            json.put("audioSamplingRate", mAudioSettings.samplingRate.name());
            json.put("audioBitRate", mAudioSettings.bitRate);
        }
        return json.toString();
    }

    public static ProfileBuffer fromJson(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        ProfileBuffer buffer = new ProfileBuffer();
        for (CameraType type : CameraType.values()) {
            // optJSONArray gives null for a missing facing, which the loop condition treats as
            // empty; keys that are not facing names are skipped here.
            JSONArray profiles = json.optJSONArray(type.name());
            for (int i = 0; profiles != null && i < profiles.length(); i++) {
                buffer.add(type, ProfileSettings.fromJson(profiles.getJSONObject(i)));
            }
        }
        if (json.has("audioSamplingRate")) {
            // Once audioSamplingRate is present, audioBitRate is required too.
            buffer.setAudioSettings(new AudioSettings(
                    AudioSettings.SamplingRate.valueOf(json.getString("audioSamplingRate")), json.getInt("audioBitRate")));
        }
        return buffer;
    }
}
