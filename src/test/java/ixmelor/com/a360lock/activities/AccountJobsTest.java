package ixmelor.com.a360lock.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.commons.ImagePickerSheetView.ImagePickerTile;

import ixmelor.com.a360lock.JobTestBase;
import ixmelor.com.a360lock.MyApplication;
import ixmelor.com.a360lock.R;
import ixmelor.com.common.Utils;
import ixmelor.com.common.models.TokenUser;
import ixmelor.com.common.models.User;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The account screen, opened from the padlock list's account action. */
public class AccountJobsTest extends JobTestBase {

    private TokenUser ana;
    private MainActivity main;
    /**
     * Kept so the delete test can hand the account screen's result back to MainActivity under the
     * same started intent.
     */
    private ShadowActivity.IntentForResult opened;
    private AccountActivity account;

    @Before
    public void openAccount() throws Exception {
        ana = logIn("Ana");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.account_action);
        // The account screen is started for a result, which is how MainActivity later learns the
        // account was deleted.
        opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AccountActivity.class.getName(), opened.intent.getComponent().getClassName());
        // Built from the started intent itself, so the screen sees whatever extras MainActivity
        // put in it.
        account = Robolectric.buildActivity(AccountActivity.class, opened.intent).setup().get();
    }

    @Test
    public void editProfileUpdatesTheUser() throws Exception {
        ((EditText) account.findViewById(R.id.user_name)).setText("Anabel");
        ((EditText) account.findViewById(R.id.user_surname)).setText("Ruiz");
        ((EditText) account.findViewById(R.id.user_website)).setText("https://ana.example.com");
        ((EditText) account.findViewById(R.id.user_airbnb)).setText("https://airbnb.example.com/ana");
        shadowOf(account).clickMenuItem(R.id.done_action);
        // The save answers on another thread, so until idles the main looper, for 5 s at most,
        // until the screen finishes.
        assertTrue(until(account::isFinishing));

        User saved = serverUser();
        assertEquals("Anabel", saved.getName());
        assertEquals("Ruiz", saved.getSurname());
        assertEquals("https://ana.example.com", saved.getWebsite());
        assertEquals("https://airbnb.example.com/ana", saved.getAirbnb());
        // The locally stored login changes too: element 1 of loadLoginData is the saved User.
        assertEquals("Anabel", ((User) Utils.loadLoginData(account)[1]).getName());
    }

    @Test
    public void photoFromTheGalleryIsUploaded() throws Exception {
        ShadowActivity.IntentForResult pick = chooseTile(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), false);
        File jpeg = new File(account.getCacheDir(), "me.jpg");
        // A real 16 by 16 JPEG, so the picked file is a readable image to upload.
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // Plays the gallery's answer: a file Uri to the JPEG in the app's cache folder.
        shadowOf(account).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));

        shadowOf(account).clickMenuItem(R.id.done_action);
        assertTrue(until(account::isFinishing));
        assertTrue(serverUser().getImageUrl().startsWith(System.getProperty("api.endpoint") + "images/"));
    }

    @Test
    public void photoFromTheCameraIsUploaded() throws Exception {
        // Granted before the tap, so no camera permission prompt comes between the tile and the
        // capture intent.
        shadowOf(MyApplication.getInstance()).grantPermissions(Manifest.permission.CAMERA);
        ShadowActivity.IntentForResult capture = chooseTile(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), true);
        // the camera app writes the picture where the app asked (its FileProvider)
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Resolving the FileProvider Uri works because TestApplication points the provider's roots
        // at this run's folders.
        try (OutputStream out = account.getContentResolver().openOutputStream(output)) {
            ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", out);
        }
        // No data Intent comes back, so the upload can only use the file written above.
        shadowOf(account).receiveResult(capture.intent, Activity.RESULT_OK, null);

        shadowOf(account).clickMenuItem(R.id.done_action);
        assertTrue(until(account::isFinishing));
        assertTrue(serverUser().getImageUrl().startsWith(System.getProperty("api.endpoint") + "images/"));
    }

    @Test
    public void deleteAccountLogsOutAndGoesBackToLogin() throws Exception {
        account.findViewById(R.id.delete_account).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(until(account::isFinishing));

        // This result code is what makes MainActivity finish, as checked at the end.
        assertEquals(AccountActivity.RESULT_ACCOUNT_DELETED, shadowOf(account).getResultCode());
        assertEquals(LoginActivity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
        assertNull(Utils.loadLoginData(account));
        // 404 is the unknown-email answer, so the user is gone from the server, not just logged
        // out.
        assertEquals(404, api().passwordLogin(ana.getUser().getEmail(), "secret").execute().code());
        // Delivers the account screen's result to MainActivity under the intent it started.
        shadowOf(main).receiveResult(opened.intent, AccountActivity.RESULT_ACCOUNT_DELETED, null);
        assertTrue(main.isFinishing());
    }

    private User serverUser() throws Exception {
        return api().passwordLogin(ana.getUser().getEmail(), "secret").execute().body().getUser();
    }

    /** With an app that answers the intent installed, taps the photo, then the sheet's camera or picker tile. */
    private ShadowActivity.IntentForResult chooseTile(Intent intent, boolean camera) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.photos";
        app.activityInfo.name = "com.example.photos.Main";
        // The screen only starts an intent some app answers; these package and class names are
        // just a resolver entry.
        shadowOf(account.getPackageManager()).addResolveInfoForIntent(intent, app);
        shadowOf(MyApplication.getInstance()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        account.findViewById(R.id.user_image).performClick();
        // Tapping the photo shows the image sheet inside the bottomsheet layout; tile then
        // searches it for the wanted kind.
        tile(((BottomSheetLayout) account.findViewById(R.id.bottomsheet)).getSheetView(), camera).performClick();
        ShadowActivity.IntentForResult started = shadowOf(account).getNextStartedActivityForResult();
        // Only the action is compared: the started intent may carry more, such as the camera's
        // EXTRA_OUTPUT Uri.
        assertEquals(intent.getAction(), started.intent.getAction());
        return started;
    }

    /** The image sheet's camera or picker tile (tiles carry their ImagePickerTile as tag). */
    static View tile(View view, boolean camera) {
        // Depth-first: a view tagged with an ImagePickerTile of the asked kind is returned at
        // once; otherwise children are searched in order and the first match wins.
        if (view.getTag() instanceof ImagePickerTile
                && (camera ? ((ImagePickerTile) view.getTag()).isCameraTile() : ((ImagePickerTile) view.getTag()).isPickerTile())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View tile = tile(((ViewGroup) view).getChildAt(i), camera);
                if (tile != null) return tile;
            }
        }
        // With no match anywhere, the caller's chained performClick throws and fails the test.
        return null;
    }
}
