package ixmelor.com.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A padlock activity as the server lists it, with its padlock and user filled in. The user is null
 * when it has been deleted.
 */
public class PadlockActivityPopulated {

    @SerializedName("action")
    @Expose
    private String action;

    /**
     * Longitude first, then latitude; null when the activity has no position.
     */
    @SerializedName("coordinates")
    @Expose
    private double[] coordinates;

    @SerializedName("padlock")
    @Expose
    private Padlock padlock;

    @SerializedName("user")
    @Expose
    private User user;

    @SerializedName("createdAt")
    @Expose
    private Date createdAt;

    public String getAction() {
        return action;
    }

    public double[] getCoordinates() {
        return coordinates;
    }

    public Padlock getPadlock() {
        return padlock;
    }

    public User getUser() {
        return user;
    }

    public Date getCreatedAt() {
        return createdAt;
    }
}
