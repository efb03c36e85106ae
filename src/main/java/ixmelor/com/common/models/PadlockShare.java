package ixmelor.com.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.joda.time.LocalTime;

import java.util.Date;

/**
 * A share of a padlock with a user, as the server stores it: padlock and user are ids. Null dates,
 * times or an empty weekly string mean no limit of that kind. The fields are read by
 * PadlockSharePopulated.update.
 */
public class PadlockShare {

    @SerializedName("id")
    @Expose
    String id;

    @SerializedName("padlock")
    @Expose
    String padlock;

    @SerializedName("user")
    @Expose
    String user;

    @SerializedName("startDate")
    @Expose
    Date startDate;

    @SerializedName("stopDate")
    @Expose
    Date stopDate;

    /**
     * The allowed days as three-letter English names, e.g. "mon,wed".
     */
    @SerializedName("weekly")
    @Expose
    String weekly;

    @SerializedName("startTime")
    @Expose
    LocalTime startTime;

    @SerializedName("stopTime")
    @Expose
    LocalTime stopTime;

    @SerializedName("enabled")
    @Expose
    boolean enabled;

    @SerializedName("createdAt")
    @Expose
    Date createdAt;

    public PadlockShare(String id, String padlock, String user, Date startDate, Date stopDate, String weekly, LocalTime startTime, LocalTime stopTime, boolean enabled, Date createdAt) {
        this.id = id;
        this.padlock = padlock;
        this.user = user;
        this.startDate = startDate;
        this.stopDate = stopDate;
        this.weekly = weekly;
        this.startTime = startTime;
        this.stopTime = stopTime;
        this.enabled = enabled;
        this.createdAt = createdAt;
    }
}
