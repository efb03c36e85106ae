package ixmelor.com.a360lock;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import ixmelor.com.common.A360LockApi;
import ixmelor.com.common.Utils;
import ixmelor.com.common.models.TokenUser;
import ixmelor.com.stubs.LockServerStandIn;
import ixmelor.com.stubs.PadlockStandIn;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.io.IOException;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * The app's jobs under Robolectric against the lock server stand-in: the app (TestApplication) is
 * pointed at a server started once per test class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public abstract class JobTestBase {

    protected static LockServerStandIn server;
    private static int users;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new LockServerStandIn();
        // read by MyApplication.onCreate, which runs before each test
        System.setProperty("api.endpoint", server.start());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("api.endpoint");
    }

    protected static A360LockApi api() {
        return MyApplication.getInstance().get360LockApi();
    }

    /** Registers a new user (password "secret") on the server stand-in, not logged in. */
    protected static String newUser(String name) throws IOException {
        users++;
        String email = name.toLowerCase() + users + "@example.com";
        api().createUser("phone:+3460000" + (1000 + users), name, "Tester", email, "secret").execute();
        return email;
    }

    /** A new user, logged in as LoginActivity stores a login. */
    protected static TokenUser logIn(String name) throws IOException {
        TokenUser login = api().passwordLogin(newUser(name), "secret").execute().body();
        Utils.saveLoginData(login.getToken(), login.getUser(), MyApplication.getInstance());
        return login;
    }

    /** Checks the screen's last permission prompt asked for these permissions, then allows them; gives its request code. */
    protected static int allow(Activity screen, String... permissions) {
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(permissions, asked.requestedPermissions);
        shadowOf(screen.getApplication()).grantPermissions(permissions);
        int[] granted = new int[permissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        shadowOf(Looper.getMainLooper()).idle();
        return asked.requestCode;
    }

    /** Runs the main looper until the condition holds (5 s at most): server calls answer on other threads. */
    protected static boolean until(BooleanSupplier condition) {
        return PadlockStandIn.idleUntil(condition);
    }
}
