/*
 * Absolute path of the Camera folder under the external Pictures directory, computed once when the
 * class loads.
 */
package app.settings;

import android.os.Environment;

import app.media.util.FileUtils;

import nerenaapps.com.pictexter.app.App;

public class CameraPaths {
    public static final String cameraDirectory = FileUtils.getExternalFile(App.getAppContext(), Environment.DIRECTORY_PICTURES, "Camera/").getAbsolutePath();
}
