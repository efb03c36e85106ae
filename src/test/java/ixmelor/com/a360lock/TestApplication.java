package ixmelor.com.a360lock;

import com.facebook.soloader.SoLoader;

/**
 * MyApplication for Robolectric: SoLoader in test mode, since Fresco.initialize fails in SoLoader
 * without an installed APK.
 */
public class TestApplication extends MyApplication {

    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
