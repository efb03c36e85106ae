package ixmelor.com.common;

import ixmelor.com.common.models.PadlockActivityPopulated;
import ixmelor.com.common.models.RFIDactivityPopulated;
import ixmelor.com.common.models.User;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Spanned;
import android.text.format.DateUtils;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Utils {

    /**
     * TokenRequestInterceptor reads the token from this preferences file and key.
     */
    private static final String PREFS_NAME = "ixmelor.com.a360lock";
    private static final String PREF_USER_TOKEN = "user_token";
    private static final String PREF_USER = "user";
    private static final String PREF_FCM_TOKEN = "fcm_token";

    /**
     * Request codes the callers handle in onRequestPermissionsResult and onActivityResult.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 0;
    private static final int REQUEST_CAMERA_PERMISSION = 9382;
    private static final int REQUEST_TAKE_PHOTO = 1;

    /*
     * Login data
     */

    public static void saveLoginData(String token, User user, Context context) {
        getPrefs(context).edit()
                .putString(PREF_USER_TOKEN, token)
                .putString(PREF_USER, new Gson().toJson(user))
                .apply();
    }

    /**
     * Replaces the stored user and keeps the stored token.
     */
    public static void saveLoginData(User user, Context context) {
        getPrefs(context).edit().putString(PREF_USER, new Gson().toJson(user)).apply();
    }

    /**
     * Returns {token, user}, or null when no one is logged in.
     */
    public static Object[] loadLoginData(Context context) {
        SharedPreferences prefs = getPrefs(context);
        String token = prefs.getString(PREF_USER_TOKEN, null);
        String user = prefs.getString(PREF_USER, null);
        if (token == null || user == null) {
            return null;
        }
        return new Object[]{token, new Gson().fromJson(user, User.class)};
    }

    public static void cancelLoginData(Context context) {
        getPrefs(context).edit().remove(PREF_USER_TOKEN).remove(PREF_USER).apply();
    }

    public static void saveFCMtoken(String token, Context context) {
        getPrefs(context).edit().putString(PREF_FCM_TOKEN, token).apply();
    }

    /**
     * Returns "" when no token has been saved.
     */
    public static String loadFCMtoken(Context context) {
        return getPrefs(context).getString(PREF_FCM_TOKEN, "");
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /*
     * Objects kept in a private file named by key
     */

    public static void saveSerializable(Context context, String key, Serializable object) {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(key, Context.MODE_PRIVATE))) {
            out.writeObject(object);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when nothing is stored under key or it can't be read.
     */
    public static Object loadSerializable(Context context, String key) {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(key))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }

    public static boolean deleteSerializable(Context context, String key) {
        return context.deleteFile(key);
    }

    /*
     * Bytes
     */

    public static String bytes2HexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * The int's 32 bits read as an unsigned number.
     */
    public static long getUnsignedInt(int x) {
        return x & 0xffffffffL;
    }

    /*
     * Permissions, camera and picker
     */

    /**
     * True when the storage permission still has to be asked for.
     */
    public static boolean checkNeedsPermission(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The answer comes to the activity's onRequestPermissionsResult with request code 0.
     */
    public static void requestStoragePermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
    }

    /**
     * As above; the answer comes to the fragment's onRequestPermissionsResult.
     */
    public static void requestStoragePermission(Fragment fragment) {
        fragment.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
    }

    public static boolean checkNeedsCameraPermission(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The answer comes to the activity's onRequestPermissionsResult with request code 9382.
     */
    public static void requestCameraPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
    }

    /**
     * As above; the answer comes to the fragment's onRequestPermissionsResult.
     */
    public static void requestCameraPermission(Fragment fragment) {
        fragment.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
    }

    /**
     * Returns null when no app can take a picture.
     */
    public static Intent createCameraIntent(Activity activity) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        return intent.resolveActivity(activity.getPackageManager()) != null ? intent : null;
    }

    /**
     * Returns null when no app can pick an image.
     */
    public static Intent createPickIntent(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        return intent.resolveActivity(activity.getPackageManager()) != null ? intent : null;
    }

    /**
     * Starts the camera app with request code 1, writing to a new file shared through the
     * FileProvider whose authority is the package name followed by authoritySuffix. Returns the
     * file's content Uri, or null when there is no camera app or the file can't be made.
     */
    public static Uri dispatchTakePictureIntent(Activity activity, String authoritySuffix) {
        Intent intent = createCameraIntent(activity);
        Uri uri = intent != null ? putPictureOutput(activity, authoritySuffix, intent) : null;
        if (uri != null) {
            activity.startActivityForResult(intent, REQUEST_TAKE_PHOTO);
        }
        return uri;
    }

    /**
     * As above; the result comes to the fragment.
     */
    public static Uri dispatchTakePictureIntent(Fragment fragment, String authoritySuffix) {
        Intent intent = createCameraIntent(fragment.getActivity());
        Uri uri = intent != null ? putPictureOutput(fragment.getActivity(), authoritySuffix, intent) : null;
        if (uri != null) {
            fragment.startActivityForResult(intent, REQUEST_TAKE_PHOTO);
        }
        return uri;
    }

    private static Uri putPictureOutput(Context context, String authoritySuffix, Intent intent) {
        try {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File file = File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", dir);
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + authoritySuffix, file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            return uri;
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * True for an http or https address, that is an image already on the server.
     */
    public static boolean validateHTTP_URI(String uri) {
        return uri != null && uri.matches("(?i)^https?://.+");
    }

    /**
     * The JPEG as one multipart part named "photo" with the given file name.
     */
    public static Map<String, RequestBody> prepareBodyRequest(String fileName, byte[] data) {
        Map<String, RequestBody> map = new HashMap<>();
        map.put("photo\"; filename=\"" + fileName, RequestBody.create(MediaType.parse("image/jpeg"), data));
        return map;
    }

    /**
     * A file Uri gives its file. Any other Uri (content://) is copied into a new file in the cache
     * folder.
     */
    public static File getFileByUri(Uri uri, Context context) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        File file = File.createTempFile("upload", ".jpg", context.getCacheDir());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                throw new IOException("Cannot open " + uri);
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    public static class UI {

        public static AlertDialog showErrorAlertDialog(Context context, String title, String message) {
            return showErrorAlertDialog(context, title, message, null);
        }

        /**
         * okListener may be null; the OK button closes the dialog anyway.
         */
        public static AlertDialog showErrorAlertDialog(Context context, String title, String message, DialogInterface.OnClickListener okListener) {
            return new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, okListener)
                    .show();
        }

        public static AlertDialog showInfoAlertDialog(Context context, String title, Spanned message, DialogInterface.OnClickListener okListener) {
            return new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, okListener)
                    .show();
        }

        public static AlertDialog showInfoAlertDialog(Context context, String title, Spanned message, String positiveText, String negativeText,
                                                      DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
            return new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(positiveText, positiveListener)
                    .setNegativeButton(negativeText, negativeListener)
                    .show();
        }

        public static AlertDialog showDeleteAlertDialog(Context context, String title, String message,
                                                        DialogInterface.OnClickListener deleteListener, DialogInterface.OnClickListener cancelListener) {
            return new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.delete, deleteListener)
                    .setNegativeButton(R.string.cancel, cancelListener)
                    .show();
        }

        /**
         * Asks the user to touch the padlock so that it wakes up; okListener runs on OK.
         */
        public static AlertDialog showTouchPadlockAlertDialog(Context context, DialogInterface.OnClickListener okListener) {
            return new AlertDialog.Builder(context)
                    .setTitle(R.string.touch_padlock_title)
                    .setMessage(R.string.touch_padlock_message)
                    .setPositiveButton(android.R.string.ok, okListener)
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }

        /**
         * Looks in the activity's fragments and, depth first, in their child fragments.
         */
        public static Fragment findFragmentByTag(FragmentActivity activity, String tag) {
            return findFragmentByTag(activity.getSupportFragmentManager(), tag);
        }

        private static Fragment findFragmentByTag(FragmentManager fragmentManager, String tag) {
            Fragment fragment = fragmentManager.findFragmentByTag(tag);
            if (fragment != null) {
                return fragment;
            }
            for (Fragment child : fragmentManager.getFragments()) {
                if (child != null && child.isAdded()) {
                    fragment = findFragmentByTag(child.getChildFragmentManager(), tag);
                    if (fragment != null) {
                        return fragment;
                    }
                }
            }
            return null;
        }

        /**
         * The text for an activity's action as the server stores it; an unknown action is returned
         * as it is.
         */
        public static String getLocalizedAction(Context context, String action) {
            if (action == null) {
                return "";
            }
            switch (action) {
                case "unlock":
                    return context.getString(R.string.action_unlock);
                case "lock":
                    return context.getString(R.string.action_lock);
                case "queryState":
                    return context.getString(R.string.action_queryState);
                case "setPassword":
                    return context.getString(R.string.action_setPassword);
                case "clearAllTags":
                    return context.getString(R.string.action_clearAllTags);
                case "factoryReset":
                    return context.getString(R.string.action_factoryReset);
                case "bindTag":
                    return context.getString(R.string.action_bindTag);
                case "readBoundTag":
                    return context.getString(R.string.action_readBoundTag);
                default:
                    return action;
            }
        }
    }

    public static class Time {

        /**
         * month counts from 0, as in Calendar. The text parses back with share_date_pattern.
         */
        public static String formatDate(Context context, int year, int month, int day) {
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.set(year, month, day);
            return new SimpleDateFormat(context.getString(R.string.share_date_pattern)).format(calendar.getTime());
        }

        /**
         * The text parses back with share_time_pattern.
         */
        public static String formatTime(Context context, int hour, int minute) {
            return DateTimeFormat.forPattern(context.getString(R.string.share_time_pattern)).print(new LocalTime(hour, minute));
        }

        /**
         * How long ago time (epoch milliseconds) was, e.g. "5 minutes ago".
         */
        public static String getTimeAgo(long time, Context context) {
            return DateUtils.getRelativeTimeSpanString(time, java.lang.System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
        }
    }

    /**
     * Binary-coded decimal: two digits a byte, the first in the high half.
     */
    public static class BCD {

        /**
         * An odd number of digits gets a leading 0, so "12345678" gives {0x12, 0x34, 0x56, 0x78}.
         */
        public static byte[] stringToBCDArray(String digits) {
            if (digits.length() % 2 != 0) {
                digits = "0" + digits;
            }
            byte[] bcd = new byte[digits.length() / 2];
            for (int i = 0; i < bcd.length; i++) {
                int high = Character.digit(digits.charAt(2 * i), 10);
                int low = Character.digit(digits.charAt(2 * i + 1), 10);
                bcd[i] = (byte) ((high << 4) | low);
            }
            return bcd;
        }

        /**
         * Two digits a byte, leading zeros kept: {0x00, 0x12, 0x34, 0x56} gives "00123456".
         */
        public static String BCDtoString(byte[] bcd) {
            StringBuilder sb = new StringBuilder(bcd.length * 2);
            for (byte b : bcd) {
                sb.append(Character.forDigit((b >> 4) & 0x0f, 16));
                sb.append(Character.forDigit(b & 0x0f, 16));
            }
            return sb.toString();
        }
    }

    public static class MapUtil {

        /**
         * A LinkedHashMap of the same entries, highest value first (for RSSI: strongest first).
         */
        public static <K, V extends Comparable<? super V>> Map<K, V> sortByValue(Map<K, V> map) {
            List<Map.Entry<K, V>> entries = new ArrayList<>(map.entrySet());
            Collections.sort(entries, new Comparator<Map.Entry<K, V>>() {
                @Override
                public int compare(Map.Entry<K, V> a, Map.Entry<K, V> b) {
                    return b.getValue().compareTo(a.getValue());
                }
            });
            Map<K, V> result = new LinkedHashMap<>();
            for (Map.Entry<K, V> entry : entries) {
                result.put(entry.getKey(), entry.getValue());
            }
            return result;
        }
    }

    public static class System {

        public static boolean appInstalledOrNot(Context context, String packageName) {
            try {
                context.getPackageManager().getPackageInfo(packageName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    public static class Notification {

        /**
         * A new id for each notification, from the clock.
         */
        public static int createID() {
            return (int) (java.lang.System.currentTimeMillis() & 0x7fffffff);
        }
    }

    /**
     * Loads the padlock activities and the RFID activities of a padlock together and hands over one
     * list, newest first.
     */
    public static class LoadActivitiesHelper<T> {

        private final ArrayList<Object> items = new ArrayList<>();
        private int pending;
        private boolean failed;
        private CallbackInterface callback;

        /**
         * The callback gets onSuccess once both calls have answered, or onError once, for the first
         * call that fails.
         */
        public void loadData(Call<? extends List<? extends T>> padlockActivitiesCall, Call<? extends List<? extends T>> rfidActivitiesCall,
                             CallbackInterface callback) {
            this.callback = callback;
            pending = 2;
            enqueue(padlockActivitiesCall);
            enqueue(rfidActivitiesCall);
        }

        private <L extends List<? extends T>> void enqueue(Call<L> call) {
            call.enqueue(new Callback<L>() {
                @Override
                public void onResponse(Call<L> call, Response<L> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        loaded(response.body());
                    } else {
                        failed(new IOException("HTTP " + response.code()));
                    }
                }

                @Override
                public void onFailure(Call<L> call, Throwable t) {
                    failed(t);
                }
            });
        }

        private void loaded(List<? extends T> list) {
            if (failed) {
                return;
            }
            items.addAll(list);
            if (--pending == 0) {
                Collections.sort(items, new Comparator<Object>() {
                    @Override
                    public int compare(Object a, Object b) {
                        return Long.compare(timeOf(b), timeOf(a));
                    }
                });
                callback.onSuccess(items);
            }
        }

        private void failed(Throwable t) {
            if (!failed) {
                failed = true;
                callback.onError(t);
            }
        }

        private static long timeOf(Object item) {
            Date date = null;
            if (item instanceof PadlockActivityPopulated) {
                date = ((PadlockActivityPopulated) item).getCreatedAt();
            } else if (item instanceof RFIDactivityPopulated) {
                date = ((RFIDactivityPopulated) item).getTime();
            }
            return date != null ? date.getTime() : 0;
        }

        public interface CallbackInterface {
            void onSuccess(ArrayList<Object> objectArrayList);

            void onError(Throwable t);
        }
    }
}
