package ixmelor.com.a360lock;

import static org.junit.Assert.assertEquals;

import ixmelor.com.common.A360LockApi;
import ixmelor.com.common.Utils;
import ixmelor.com.common.models.Padlock;
import ixmelor.com.common.models.TokenUser;
import ixmelor.com.stubs.LockServerStandIn;

import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The app's own Retrofit client (MyApplication) against the lock-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class LockServerStandInTest {

    private static LockServerStandIn server;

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

    @Test
    public void loginCreatePadlockAndListIt() throws Exception {
        A360LockApi api = MyApplication.getInstance().get360LockApi();
        api.createUser("phone:+34600000001", "Ana", "Ruiz", "ana@example.com", "secret").execute();
        assertEquals(400, api.passwordLogin("ana@example.com", "wrong").execute().code());
        assertEquals(404, api.passwordLogin("nobody@example.com", "secret").execute().code());

        TokenUser login = api.passwordLogin("ana@example.com", "secret").execute().body();
        Utils.saveLoginData(login.getToken(), login.getUser(), MyApplication.getInstance());
        Padlock created = api.createPadlock(new Padlock("0102030405060708", "Gate", "back door",
                "11:22:33:44:55:66", "123456", null, new double[]{-3.7, 40.4})).execute().body();

        ArrayList<Padlock> padlocks = api.getUserPadlocks(login.getUser().getId()).execute().body();
        assertEquals(1, padlocks.size());
        assertEquals(created.getId(), padlocks.get(0).getId());
        assertEquals("Gate", padlocks.get(0).getName());
        assertEquals("123456", padlocks.get(0).getOperatingPassword());
        assertEquals(login.getUser().getId(), padlocks.get(0).getOwner());
    }

    @Test
    public void requestWithoutTokenIsRefused() throws Exception {
        assertEquals(401, MyApplication.getInstance().get360LockApi().getUserPadlocks("someone").execute().code());
    }
}
