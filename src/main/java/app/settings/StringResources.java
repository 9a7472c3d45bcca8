/*
 * Resolves a string resource id through the application context, so callers need no Context.
 */
package app.settings;

import nerenaapps.com.pictexter.app.App;

public class StringResources {

    public static String getString(int stringId) {
        return App.getAppContext().getResources().getString(stringId);
    }
}
