package ixmelor.com.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * One state reading of a padlock: "locked" or "unlocked", with the battery level.
 */
public class PadlockState {

    @SerializedName("state")
    @Expose
    private String state;

    @SerializedName("batteryLevel")
    @Expose
    private int batteryLevel;

    @SerializedName("createdAt")
    @Expose
    private Date createdAt;

    public String getState() {
        return state;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public Date getCreatedAt() {
        return createdAt;
    }
}
