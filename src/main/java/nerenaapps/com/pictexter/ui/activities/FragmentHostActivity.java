package nerenaapps.com.pictexter.ui.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.nerenaapps.picno.R;

import app.permission.PermissionCallback;
import app.permission.PermissionHelper;
import app.picker.HandleContentFragment;
import app.picker.PickerFragmentBase;
import app.picker.PictureViewFragment;
import app.picker.PicturesPageFragment;

/**
 * The launcher activity. It shows one screen at a time in flContent, starting with the album
 * screen at the root, and hands results, the back key and permission answers to it.
 */
public class FragmentHostActivity extends Activity implements PermissionCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        if (savedInstanceState == null) {
            replaceFragment(new HandleContentFragment());
        }
    }

    public void replaceFragment(PickerFragmentBase fragment) {
        getFragmentManager().beginTransaction().replace(R.id.flContent, fragment).commit();
    }

    /**
     * Called after notes are imported: a new album screen reads the imported data.
     */
    public void handleFragmentNotification() {
        replaceFragment(new HandleContentFragment());
    }

    private Fragment getShownFragment() {
        return getFragmentManager().findFragmentById(R.id.flContent);
    }

    /**
     * The screens start outside apps through this activity, so their results arrive here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getShownFragment();
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        // a held key repeats; only the press counts
        if (event.getRepeatCount() > 0) {
            return true;
        }
        Fragment fragment = getShownFragment();
        if (fragment instanceof HandleContentFragment) {
            ((HandleContentFragment) fragment).onKeyDown(keyCode);
        } else if (fragment instanceof PicturesPageFragment) {
            ((PicturesPageFragment) fragment).onKeyDown(keyCode);
        } else if (fragment instanceof PictureViewFragment) {
            ((PictureViewFragment) fragment).onKeyDown(keyCode);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionHelper.handlePermissionResults(this, permissions, grantResults);
    }

    @Override
    public void onPermissionsGranted() {
    }

    /**
     * PermissionHelper has already told the user.
     */
    @Override
    public void onPermissionsDenied() {
    }
}
