/*
 * Serializable payload holding a padlock's name, notes and coordinates, each mapped by Gson to a
 * JSON key of the same name. The constructor keeps the caller's array reference, not a copy.
 */
package ixmelor.com.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PadlockEditableData implements Serializable {

    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("notes")
    @Expose
    private String notes;

    @SerializedName("coordinates")
    @Expose
    private double[] coordinates;

    public PadlockEditableData(String name, String notes, double[] coordinates) {
        this.name = name;
        this.notes = notes;
        this.coordinates = coordinates;
    }
}
