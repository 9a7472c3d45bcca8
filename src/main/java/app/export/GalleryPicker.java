package app.export;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

/**
 * Asks a gallery app for one image. The picked image's uri comes back to the activity's
 * onActivityResult under the given request code.
 */
public class GalleryPicker {
    private final Activity activity;

    public GalleryPicker(Activity activity) {
        this.activity = activity;
    }

    public void pick(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(intent, requestCode);
    }
}
