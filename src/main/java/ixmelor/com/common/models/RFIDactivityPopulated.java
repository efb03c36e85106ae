package ixmelor.com.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * An RFID activity as the server lists it, with its tag filled in. The tag is null when it has been
 * deleted.
 */
public class RFIDactivityPopulated {

    @SerializedName("time")
    @Expose
    private Date time;

    @SerializedName("RFIDTag")
    @Expose
    private PadlockRfidTag RFIDTag;

    /**
     * The padlock records a tag when the tag opens it, so an activity the server sends without an
     * action is an unlock.
     */
    @SerializedName("action")
    @Expose
    private String action = "unlock";

    public Date getTime() {
        return time;
    }

    public PadlockRfidTag getRFIDTag() {
        return RFIDTag;
    }

    public String getAction() {
        return action;
    }
}
