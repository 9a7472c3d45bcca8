package nerenaapps.com.pictexter.app;

import android.app.Application;
import android.content.Context;

/**
 * The application. Classes without a context of their own reach resources, settings and storage
 * through getAppContext.
 */
public class App extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
