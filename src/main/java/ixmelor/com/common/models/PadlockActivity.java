package ixmelor.com.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An action done on a padlock, as sent to the server.
 */
public class PadlockActivity {

    @SerializedName("action")
    @Expose
    private String action;

    /**
     * Longitude first, then latitude.
     */
    @SerializedName("coordinates")
    @Expose
    private double[] coordinates;

    public PadlockActivity(String action, double[] coordinates) {
        this.action = action;
        this.coordinates = coordinates;
    }
}
