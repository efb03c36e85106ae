package ixmelor.com.a360lock;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.support.v4.content.FileProvider;

import com.facebook.soloader.SoLoader;

import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * MyApplication for Robolectric, doing what the host would: SoLoader in test mode, since
 * Fresco.initialize fails in SoLoader without an installed APK, and the manifest's content
 * providers created before the application, as Android does (Robolectric creates them lazily;
 * Facebook's FacebookInitProvider initialises its SDK there); and each test is a fresh process
 * with a device's storage layout (see below).
 */
public class TestApplication extends MyApplication {

    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        // As on a device, the app's external files lie under the external storage its FileProvider
        // shares (external-path), and FileProvider's roots, kept per process, are this run's folders.
        ShadowEnvironment.setExternalStorageDirectory(getExternalFilesDir(null).toPath().getParent().getParent().getParent().getParent());
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        try {
            for (ProviderInfo provider : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
