package app.error;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import app.exception.ErrorHandler;
import app.settings.StringResources;

import nerenaapps.com.pictexter.app.App;

public class ErrorNotifier {
    private static final String TAG = "ErrorNotifier";

    /**
     * messageId is a string resource id. The toast is posted to the main looper, so this may be
     * called from any thread.
     */
    public static void logAndToast(final int messageId, Exception e){
        Log.e(TAG, Log.getStackTraceString(e));

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(App.getAppContext(), StringResources.getString(messageId),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The throw happens later on the main thread, outside any try block of the caller, and stops
     * the app.
     */
    public static void rethrowOnMainThread(final Exception e){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ErrorHandler.logAndThrow(e);
            }
        });
    }
}
