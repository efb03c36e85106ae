/*
 * Holds a user as the lock server sends it. Gson fills every field from the JSON name on it, and
 * the class has only getters, so the values come from deserialization alone. It is
 * Java-serializable with all its fields.
 */
package ixmelor.com.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class User implements Serializable {

    @SerializedName("id")
    @Expose
    private String id;

    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("surname")
    @Expose
    private String surname;

    @SerializedName("email")
    @Expose
    private String email;

    @SerializedName("phoneNumber")
    @Expose
    private String phoneNumber;

    @SerializedName("website")
    @Expose
    private String website;

    @SerializedName("airbnb")
    @Expose
    private String airbnb;

    @SerializedName("imageUrl")
    @Expose
    private String imageUrl;

    /**
     * True for a user created only from a phone number, to receive a share.
     */
    @SerializedName("notRegistered")
    @Expose
    private boolean notRegistered;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSurname() {
        return surname;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getWebsite() {
        return website;
    }

    public String getAirbnb() {
        return airbnb;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Gson leaves the field at false when the JSON omits notRegistered, so a user counts as
     * registered unless the server says otherwise.
     */
    public boolean isNotRegistered() {
        return notRegistered;
    }
}
