package ixmelor.com.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

/**
 * An RFID tag bound to a padlock. Two tags are equal when their server ids are equal.
 */
public class PadlockRfidTag implements Serializable {

    @SerializedName("id")
    @Expose
    private String id;

    @SerializedName("name")
    @Expose
    private String name;

    /**
     * The card code, 8 decimal digits.
     */
    @SerializedName("code")
    @Expose
    private String code;

    /**
     * The slot of the tag in the padlock.
     */
    @SerializedName("address")
    @Expose
    private int address;

    @SerializedName("createdAt")
    @Expose
    private Date createdAt;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public int getAddress() {
        return address;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PadlockRfidTag)) return false;
        return id != null && id.equals(((PadlockRfidTag) o).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
