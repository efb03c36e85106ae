package ixmelor.com.a360lock;

import ixmelor.com.common.A360LockApi;
import ixmelor.com.common.CustomGsonConverter;
import ixmelor.com.common.TokenRequestInterceptor;

import android.support.multidex.MultiDexApplication;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.acra.annotation.ReportsCrashes;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

@ReportsCrashes(
        mailTo = "crash.reports@developer.example"
)
public class MyApplication extends MultiDexApplication {

    public static final String TAG = MyApplication.class.getName();
    private static MyApplication mInstance;
    private Retrofit retrofit;

    private A360LockApi a360LockApi;

    private static final Interceptor REWRITE_CACHE_CONTROL_INTERCEPTOR = new Interceptor() {
        @Override public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            Response originalResponse = chain.proceed(request);
            return originalResponse.newBuilder()
                    .header("Cache-Control", String.format("max-age=%d, only-if-cached, max-stale=%d", 120, 0))
                    .build();
        }
    };


    /**
     * Called when the application is starting, before any activity, service,
     * or receiver objects (excluding content providers) have been created.
     * Implementations should be as quick as possible (for example using
     * lazy initialization of state) since the time spent in this function
     * directly impacts the performance of starting the first activity,
     * service, or receiver in a process.
     * If you override this method, be sure to call super.onCreate().
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;

        // The system property lets runs and tests point the app at another server.
        String apiEndpoint = System.getProperty("api.endpoint", BuildConfig.RECENT_API_ENDPOINT);
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(REWRITE_CACHE_CONTROL_INTERCEPTOR)
                .addInterceptor(new TokenRequestInterceptor(this, apiEndpoint))
                .cache(createCacheForOkHTTP())
                .build();

        retrofit = new Retrofit.Builder().baseUrl(apiEndpoint)
                .addConverterFactory(GsonConverterFactory.create(CustomGsonConverter.create()))
                .client(client).build();

        a360LockApi = retrofit.create(A360LockApi.class);

        Fresco.initialize(this, OkHttpImagePipelineConfigFactory.newBuilder(getApplicationContext(), client).build());
    }


    private static Cache createCacheForOkHTTP() {
        File cacheDir = getDirectory();
        return new Cache(cacheDir, 10 * 1024 * 1024);
    }

    private static File getDirectory() {
        // The app's own cache folder: the cached API answers are the user's, not other apps'
        return new File(getInstance().getCacheDir() + "/cache");
    }

    public static synchronized MyApplication getInstance() {
        return mInstance;
    }

    public Retrofit getRetrofit(){
        return retrofit;
    }

    public A360LockApi get360LockApi(){
        return a360LockApi;
    }


}
