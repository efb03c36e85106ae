/*
 * Serializable holder that packs a latitude and a longitude, in that order, into one two-element
 * array, which Gson writes under the key "coordinates".
 */
package ixmelor.com.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Coordinates implements Serializable {

    @SerializedName("coordinates")
    @Expose
    private double[] coordinates;

    public Coordinates(double latitude, double longitude) {
        this.coordinates = new double[]{latitude, longitude};
    }
}
