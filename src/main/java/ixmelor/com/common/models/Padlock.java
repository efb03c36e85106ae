/*
 * Maps the lock server's padlock JSON to fields by the names in the annotations, and is
 * Java-serializable. The constructor leaves id and owner unset, so both arrive only when Gson
 * parses a server answer. setMacAddress is the only setter. Equality and hashing rest on id alone.
 */
package ixmelor.com.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A padlock as the lock server stores it. Two padlocks are equal when their server ids are equal.
 */
public class Padlock implements Serializable {

    @SerializedName("id")
    @Expose
    private String id;

    @SerializedName("lockId")
    @Expose
    private String lockId;

    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("notes")
    @Expose
    private String notes;

    @SerializedName("macAddress")
    @Expose
    private String macAddress;

    @SerializedName("operatingPassword")
    @Expose
    private String operatingPassword;

    @SerializedName("imageUrls")
    @Expose
    private String[] imageUrls;

    /**
     * Longitude first, then latitude.
     */
    @SerializedName("coordinates")
    @Expose
    private double[] coordinates;

    /**
     * The id of the owner user.
     */
    @SerializedName("owner")
    @Expose
    private String owner;

    /**
     * Builds a padlock to send for creation: with id null, the new object equals only itself until
     * a parsed copy from the server replaces it.
     */
    public Padlock(String lockId, String name, String notes, String macAddress, String operatingPassword, String[] imageUrls, double[] coordinates) {
        this.lockId = lockId;
        this.name = name;
        this.notes = notes;
        this.macAddress = macAddress;
        this.operatingPassword = operatingPassword;
        this.imageUrls = imageUrls;
        this.coordinates = coordinates;
    }

    public String getId() {
        return id;
    }

    public String getLockId() {
        return lockId;
    }

    public String getName() {
        return name;
    }

    public String getNotes() {
        return notes;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getOperatingPassword() {
        return operatingPassword;
    }

    public String[] getImageUrls() {
        return imageUrls;
    }

    public double[] getCoordinates() {
        return coordinates;
    }

    public String getOwner() {
        return owner;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Padlock)) return false;
        // A null id never matches, not even another null id, so padlocks not yet stored by the
        // server equal only the same reference, caught above.
        return id != null && id.equals(((Padlock) o).id);
    }

    @Override
    public int hashCode() {
        // Null ids hash to 0, which stays consistent with equals because such padlocks only equal
        // themselves.
        return id != null ? id.hashCode() : 0;
    }
}
