package ixmelor.com.common.models;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import org.joda.time.LocalTime;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

/**
 * A padlock share with its padlock and user filled in (the user is null when it has been deleted).
 * Two shares are equal when their server ids are equal. The times carry their own adapter so that
 * a plain Gson, as used for the SMS link, writes and reads them too.
 */
public class PadlockSharePopulated implements Serializable {

    @SerializedName("id")
    @Expose
    private String id;

    @SerializedName("padlock")
    @Expose
    private Padlock padlock;

    @SerializedName("user")
    @Expose
    private User user;

    @SerializedName("startDate")
    @Expose
    private Date startDate;

    @SerializedName("stopDate")
    @Expose
    private Date stopDate;

    @SerializedName("weekly")
    @Expose
    private String weekly;

    @SerializedName("startTime")
    @Expose
    @JsonAdapter(LocalTimeAdapter.class)
    private LocalTime startTime;

    @SerializedName("stopTime")
    @Expose
    @JsonAdapter(LocalTimeAdapter.class)
    private LocalTime stopTime;

    @SerializedName("enabled")
    @Expose
    private boolean enabled;

    @SerializedName("createdAt")
    @Expose
    private Date createdAt;

    public PadlockSharePopulated() {
    }

    /**
     * The same share with the padlock and user given by their ids, as the server takes it.
     */
    public PadlockShare toPadlockShare() {
        return new PadlockShare(id, padlock != null ? padlock.getId() : null, user != null ? user.getId() : null,
                startDate, stopDate, weekly, startTime, stopTime, enabled, createdAt);
    }

    /**
     * Takes every field of the share except its padlock and user, which stay as they are.
     */
    public void update(PadlockShare padlockShare) {
        this.id = padlockShare.id;
        this.startDate = padlockShare.startDate;
        this.stopDate = padlockShare.stopDate;
        this.weekly = padlockShare.weekly;
        this.startTime = padlockShare.startTime;
        this.stopTime = padlockShare.stopTime;
        this.enabled = padlockShare.enabled;
        this.createdAt = padlockShare.createdAt;
    }

    public String getId() {
        return id;
    }

    public Padlock getPadlock() {
        return padlock;
    }

    public void setPadlock(Padlock padlock) {
        this.padlock = padlock;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getStopDate() {
        return stopDate;
    }

    public void setStopDate(Date stopDate) {
        this.stopDate = stopDate;
    }

    public String getWeekly() {
        return weekly;
    }

    public void setWeekly(String weekly) {
        this.weekly = weekly;
    }

    public LocalTime getStartTime() {
        return startTime;
    }

    public void setStartTime(LocalTime startTime) {
        this.startTime = startTime;
    }

    public LocalTime getStopTime() {
        return stopTime;
    }

    public void setStopTime(LocalTime stopTime) {
        this.stopTime = stopTime;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PadlockSharePopulated)) return false;
        return id != null && id.equals(((PadlockSharePopulated) o).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    /**
     * Writes a time as "HH:mm" and reads any ISO time, as CustomGsonConverter does; an empty string
     * reads as null.
     */
    static class LocalTimeAdapter extends TypeAdapter<LocalTime> {
        @Override
        public void write(JsonWriter out, LocalTime value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                out.value(value.toString("HH:mm"));
            }
        }

        @Override
        public LocalTime read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            String s = in.nextString();
            return s.isEmpty() ? null : LocalTime.parse(s);
        }
    }
}
