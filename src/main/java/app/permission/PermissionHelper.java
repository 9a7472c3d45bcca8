/*
 * Requests single runtime permissions and turns a permission result array into one granted or
 * denied callback. The result check needs all six listed permissions to be granted, and shows a
 * toast before reporting a denial.
 */
package app.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.nerenaapps.picno.R;

import app.settings.StringResources;

import java.util.HashMap;
import java.util.Map;

import nerenaapps.com.pictexter.app.App;

public class PermissionHelper {
    public static void handlePermissionResults(PermissionCallback permCallback, String[] permissions, int[] grantResults) {
        // Preloading the six permissions as granted lets a result array that covers only some of
        // them still pass; grantResults must be at least as long as permissions for the loop
        // below.
        Map<String, Integer> perms = new HashMap<String, Integer>();
        // A permission absent from the results counts as granted.
        perms.put(Manifest.permission.WAKE_LOCK, PackageManager.PERMISSION_GRANTED);
        perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
        perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
        perms.put(Manifest.permission.VIBRATE, PackageManager.PERMISSION_GRANTED);
        perms.put(Manifest.permission.READ_CALENDAR, PackageManager.PERMISSION_GRANTED);
        perms.put(Manifest.permission.RECEIVE_BOOT_COMPLETED, PackageManager.PERMISSION_GRANTED);

        // Fill with actual results from user
        for (int i = 0; i < permissions.length; i++)
            perms.put(permissions[i], grantResults[i]);

        // Example: results with READ_EXTERNAL_STORAGE denied (-1) and VIBRATE granted (0)
        // overwrite those two entries, so the first test fails and the denied branch runs;
        // permissions outside the six are stored but never read.
        if (perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && perms.get(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED
                && perms.get(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
                && perms.get(Manifest.permission.RECEIVE_BOOT_COMPLETED) == PackageManager.PERMISSION_GRANTED
                && perms.get(Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED) {

            permCallback.onPermissionsGranted();
        } else {
            Toast.makeText(App.getAppContext(), StringResources.getString(R.string.some_permissions_were_denied), Toast.LENGTH_LONG).show();
            permCallback.onPermissionsDenied();
        }
    }

    /**
     * Returns true only if the permission is already held. Otherwise it returns false and asks the
     * system only when no rationale should be shown; the answer arrives later with the given
     * request code.
     */
    public static boolean requestPermission(Activity activity, String permission, int code) {
        boolean granted;
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED)
            granted = true;
        else {
            granted = false;

            if(!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
                ActivityCompat.requestPermissions(activity, new String[]{permission}, code);
        }

        return granted;
    }
}
