/*
 * Declares the Retrofit HTTP endpoints of the lock service: authentication, users, padlocks, RFID
 * tags, shares, activities and lock states. Each method returns an unexecuted Call that callers
 * run with enqueue or execute. Paths are built from @Path values, so many methods hit the same
 * resource with different bodies. Form-encoded methods send named fields, @Body methods send a
 * serialized object, and @Multipart methods send a map of parts.
 */
package ixmelor.com.common;

import ixmelor.com.common.models.Coordinates;
import ixmelor.com.common.models.Padlock;
import ixmelor.com.common.models.PadlockActivity;
import ixmelor.com.common.models.PadlockActivityPopulated;
import ixmelor.com.common.models.PadlockEditableData;
import ixmelor.com.common.models.PadlockRfidTag;
import ixmelor.com.common.models.PadlockShare;
import ixmelor.com.common.models.PadlockSharePopulated;
import ixmelor.com.common.models.PadlockState;
import ixmelor.com.common.models.RFIDactivity;
import ixmelor.com.common.models.RFIDactivityPopulated;
import ixmelor.com.common.models.TokenUser;
import ixmelor.com.common.models.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import okhttp3.RequestBody;

import org.joda.time.LocalTime;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.PartMap;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface A360LockApi {

    /**
     * Login with a Facebook SDK token. The longer overload on the same endpoint adds a Firebase ID
     * token and a register flag.
     */
    @GET("/api/v1/auth/facebook/sdk")
    Call<TokenUser> facebookSdk(@Query("userToken") String userToken, @Query("uid") String uid);

    @GET("/api/v1/auth/facebook/sdk")
    Call<TokenUser> facebookSdk(@Query("userToken") String userToken, @Query("uid") String uid, @Query("firebaseIdToken") String firebaseIdToken, @Query("register") boolean register);

    /**
     * The uid argument goes out under the query name "id", not "uid".
     */
    @GET("/api/v1/auth/google/sdk")
    Call<TokenUser> googleSdk(@Query("idToken") String idToken, @Query("id") String uid);

    @GET("/api/v1/auth/google/sdk")
    Call<TokenUser> googleSdk(@Query("idToken") String idToken, @Query("id") String uid, @Query("firebaseIdToken") String firebaseIdToken, @Query("register") boolean register);

    @FormUrlEncoded
    @POST("/api/v1/user")
    Call<User> createUser(@Field("firebaseIdToken") String firebaseIdToken, @Field("name") String name, @Field("surname") String surname, @Field("email") String email, @Field("password") String password);

    /**
     * Creates a user record from a phone number alone, with the notRegistered flag set by the
     * caller.
     */
    @FormUrlEncoded
    @POST("/api/v1/user")
    Call<User> createNotRegisteredUser(@Field("phoneNumber") String phoneNumber, @Field("notRegistered") boolean notRegistered);

    /**
     * Unlike the other paths, this one has no leading slash, so Retrofit resolves it against the
     * base URL's path rather than the host root.
     */
    @GET("api/v1/user/password_reset")
    Call<Void> passwordReset(@Query("email") String email);

    @FormUrlEncoded
    @POST("/api/v1/auth/password")
    Call<TokenUser> passwordLogin(@Field("email") String email, @Field("password") String password);

    /**
     * Path values are URL-encoded by Retrofit before they are put into the path.
     */
    @DELETE("/api/v1/user/{user}")
    Call<Void> deleteUser(@Path("user") String userId);

    @FormUrlEncoded
    @PUT("/api/v1/user/{user}")
    Call<User> updateUser(@Path("user") String userId, @Field("name") String name, @Field("surname") String surname, @Field("website") String website, @Field("airbnb") String airbnb);

    /**
     * Each map entry becomes one multipart part named by its key. The same pattern is used for
     * padlock images.
     */
    @Multipart
    @PUT("/api/v1/user/{user}/image")
    Call<User> uploadUserImage(@Path("user") String userId, @PartMap Map<String, RequestBody> photo);

    /**
     * UpdateFCMtoken calls this and saves the token locally only on a successful response.
     */
    @FormUrlEncoded
    @POST("/api/v1/user/{user}/fcmtoken")
    Call<Void> updateOrCreateFCMtoken(@Path("user") String userId, @Field("token") String fcmTokenStr);

    /**
     * The whole Padlock object is serialized as the request body, unlike the form-field endpoints.
     */
    @POST("/api/v1/padlock")
    Call<Padlock> createPadlock(@Body Padlock padlock);

    @GET("/api/v1/padlock/{padlock}/rfidtags")
    Call<ArrayList<PadlockRfidTag>> getPadlockRfidTags(@Path("padlock") String padlockId);

    /**
     * Same endpoint as the single-argument form, but it adds limit and sort query parameters, for
     * example limit 1 with a sort string to fetch only the first tag in that order.
     */
    @GET("/api/v1/padlock/{padlock}/rfidtags")
    Call<ArrayList<PadlockRfidTag>> getPadlockRfidTags(@Path("padlock") String padlockId, @Query("limit") int limit, @Query("sort") String sortCriteria);

    @GET("/api/v1/padlock/{padlock}")
    Call<Padlock> getPadlock(@Path("padlock") String padlockId);

    @FormUrlEncoded
    @PUT("/api/v1/padlock/{padlock}/rfidtag/{rfidtag}")
    Call<PadlockRfidTag> updatePadlockRfidTag(@Path("padlock") String padlockId, @Path("rfidtag") String rfidTagId, @Field("name") String name, @Field("code") String tagCode);

    /**
     * The int address is sent as a form field next to the tag's name and code.
     */
    @FormUrlEncoded
    @POST("/api/v1/padlock/{padlock}/rfidtag")
    Call<PadlockRfidTag> createPadlockRfidTag(@Path("padlock") String padlockId, @Field("name") String name, @Field("code") String code, @Field("address") int address);

    @DELETE("/api/v1/padlock/{padlock}/rfidtag/{rfidtag}")
    Call<Void> deletePadlockRfidTag(@Path("padlock") String padlockId, @Path("rfidtag") String rfidTagId);

    /**
     * The plural path deletes every tag of the padlock, while the singular path deletes one tag by
     * id.
     */
    @DELETE("/api/v1/padlock/{padlock}/rfidtags")
    Call<Void> deleteAllPadlockRfidTag(@Path("padlock") String padlockId);

    /**
     * Three methods PUT to this same padlock path. This one sends editable data as a body, the
     * next sends only a macAddress form field, and the one after sends Coordinates as a body.
     */
    @PUT("/api/v1/padlock/{padlock}")
    Call<Padlock> updatePadlock(@Path("padlock") String padlockId, @Body PadlockEditableData padlockEditableData);

    @FormUrlEncoded
    @PUT("/api/v1/padlock/{padlock}")
    Call<Padlock> updatePadlockMacAddress(@Path("padlock") String padlockId, @Field("macAddress") String mac);

    /**
     * Used by UpdatePadlockPosition, and the response body is the updated Padlock.
     */
    @PUT("/api/v1/padlock/{padlock}")
    Call<Padlock> updatePadlockPosition(@Path("padlock") String padlockId, @Body Coordinates coordinates);

    @DELETE("/api/v1/padlock/{padlock}")
    Call<Void> deletePadlock(@Path("padlock") String padlockId);

    @Multipart
    @PUT("/api/v1/padlock/{padlock}/image")
    Call<Padlock> uploadPadlockImage(@Path("padlock") String padlockId, @PartMap Map<String, RequestBody> photo);

    /**
     * The int given as photoId fills the {position} path segment.
     */
    @DELETE("/api/v1/padlock/{padlock}/image/{position}")
    Call<Padlock> deletePadlockImage(@Path("padlock") String padlockId, @Path("position") int photoId);

    @GET("/api/v1/user/{user}/padlocks")
    Call<ArrayList<Padlock>> getUserPadlocks(@Path("user") String userId);

    /**
     * Creates a share from a date range, a weekly string, a daily time window and an enabled flag.
     * The padlock id is sent both in the path and as the "padlock" field.
     */
    @FormUrlEncoded
    @POST("/api/v1/padlock/{padlock}/padlockshare")
    Call<PadlockShare> createPadlockShare(@Path("padlock") String padlockId, @Field("startDate") Date startDate, @Field("stopDate") Date stopDate, @Field("weekly") String weekly, @Field("startTime") LocalTime startTime, @Field("stopTime") LocalTime stopTime, @Field("enabled") boolean enabled, @Field("padlock") String padlockRef, @Field("user") String userId);

    @GET("/api/v1/user/{user}/shares")
    Call<ArrayList<PadlockSharePopulated>> getPadlockSharesForUser(@Path("user") String userId);

    /**
     * Three overloads PUT to one share. This one sends only enabled, the next sends the full
     * schedule as form fields, and the last sends a PadlockShare body.
     */
    @FormUrlEncoded
    @PUT("/api/v1/padlock/{padlock}/padlockshare/{padlockshare}")
    Call<PadlockShare> updatePadlockShare(@Path("padlock") String padlockId, @Path("padlockshare") String padlockShareId, @Field("enabled") boolean enabled);

    @FormUrlEncoded
    @PUT("/api/v1/padlock/{padlock}/padlockshare/{padlockshare}")
    Call<PadlockShare> updatePadlockShare(@Path("padlock") String padlockId, @Path("padlockshare") String padlockShareId, @Field("startDate") Date startDate, @Field("stopDate") Date stopDate, @Field("weekly") String weekly, @Field("startTime") LocalTime startTime, @Field("stopTime") LocalTime stopTime, @Field("enabled") boolean enabled);

    @PUT("/api/v1/padlock/{padlock}/padlockshare/{padlockshare}")
    Call<PadlockShare> updatePadlockShare(@Path("padlock") String padlockId, @Path("padlockshare") String padlockShareId, @Body PadlockShare padlockShare);

    @GET("/api/v1/padlock/{padlock}/shares")
    Call<ArrayList<PadlockSharePopulated>> getPadlockShares(@Path("padlock") String padlockId);

    /**
     * The whereCriteria string is passed unchanged as the "where" query parameter.
     */
    @GET("/api/v1/padlock/{padlock}/shares")
    Call<ArrayList<PadlockSharePopulated>> getPadlockShares(@Path("padlock") String padlockId, @Query("where") String whereCriteria);

    @DELETE("/api/v1/padlock/{padlock}/padlockshare/{padlockshare}")
    Call<Void> deletePadlockShare(@Path("padlock") String padlockId, @Path("padlockshare") String padlockShareId);

    /**
     * Records an RFID read at the given time with the tag value, under the padlock.
     */
    @FormUrlEncoded
    @POST("/api/v1/padlock/{padlock}/rfidactivity")
    Call<RFIDactivity> createRFIDactivity(@Path("padlock") String padlockId, @Field("time") Date time, @Field("RFIDTag") String rfidTag);

    @GET("/api/v1/padlock/{padlock}/rfidactivities")
    Call<ArrayList<RFIDactivityPopulated>> getRFIDactivities(@Path("padlock") String padlockId, @Query("sort") String sortCriteria);

    /**
     * Reads the activities across all padlocks of a user. The per-padlock variant takes a sort
     * string instead.
     */
    @GET("/api/v1/user/{user}/padlocks/rfidactivities")
    Call<ArrayList<RFIDactivityPopulated>> getRFIDactivitiesForUserPadlocks(@Path("user") String userId);

    /**
     * Two overloads post to the same activity path. This one sends only an action form field, and
     * the other sends a full PadlockActivity body.
     */
    @FormUrlEncoded
    @POST("/api/v1/padlock/{padlock}/activity")
    Call<PadlockActivity> createPadlockActivity(@Path("padlock") String padlockId, @Field("action") String action);

    @POST("/api/v1/padlock/{padlock}/activity")
    Call<PadlockActivity> createPadlockActivity(@Path("padlock") String padlockId, @Body PadlockActivity padlockActivity);

    @GET("/api/v1/padlock/{padlock}/activities")
    Call<ArrayList<PadlockActivityPopulated>> getPadlockActivities(@Path("padlock") String padlockId, @Query("sort") String sortCriteria);

    @GET("/api/v1/user/{user}/padlocks/activities")
    Call<ArrayList<PadlockActivityPopulated>> getPadlockActivitiesForUserPadlocks(@Path("user") String userId);

    /**
     * The phone number fills the path segment, so characters that are not allowed there are
     * URL-encoded.
     */
    @GET("/api/v1/user/phonenumber/{phonenumber}")
    Call<User> getUserByPhoneNumber(@Path("phonenumber") String phoneNumber);

    /**
     * Posts the lock state string and the battery level as form fields.
     */
    @FormUrlEncoded
    @POST("/api/v1/padlock/{padlock}/padlockstate")
    Call<PadlockState> createPadlockState(@Path("padlock") String padlockId, @Field("state") String padlockState, @Field("batteryLevel") int batteryLevel);

    /**
     * Note the method name is singular while the path is plural. It returns a list, bounded by
     * limit and ordered by the sort string.
     */
    @GET("/api/v1/padlock/{padlock}/padlockstates")
    Call<ArrayList<PadlockState>> getPadlockState(@Path("padlock") String padlockId, @Query("limit") int limit, @Query("sort") String sortCriteria);
}
