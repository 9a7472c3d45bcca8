/*
 * Logs an exception's stack trace, then throws that trace text as an unchecked exception.
 */
package app.exception;

import android.util.Log;

public class ErrorHandler {

    public static void logAndThrow(Exception e) {
        Log.e("ERROR", Log.getStackTraceString(e));
        throw new RuntimeException(Log.getStackTraceString(e));
    }
}
