package ixmelor.com.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * The use of an RFID tag on a padlock, as the server answers its creation. RFIDTag is the tag id.
 */
public class RFIDactivity {

    @SerializedName("time")
    @Expose
    private Date time;

    @SerializedName("RFIDTag")
    @Expose
    private String RFIDTag;
}
