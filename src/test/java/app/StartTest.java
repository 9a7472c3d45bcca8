/*
 * Checks what the album screen shows on a first launch and on a relaunch. A fresh start must
 * create the root album, show the no-content text and request storage permission, and a denied
 * result must show a toast. A relaunch after building albums and adding a picture must list the
 * albums with their sub-album names and show the root's thumbnail.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nerenaapps.picno.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import app.picker.HandleContentFragment;

public class StartTest extends AppTestCase {

    @Test
    public void startShowsTheEmptyRootAlbumAndAsksForStorage() throws Exception {
        start();

        assertTrue(shown() instanceof HandleContentFragment);
        assertNotNull(repository().findPictureDir(root()));
        assertEquals(activity.getString(R.string.app_name), ((TextView) view(R.id.tvTitle)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.tvNoContent).getVisibility());
        // The first permission requested is WRITE_EXTERNAL_STORAGE.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The result is passed in directly with request code 1 and a denial, as a user refusing
        // would.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.some_permissions_were_denied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startShowsTheRootsAlbumsWithTheirSubAlbumsAndItsThumbnails() throws Exception {
        start();
        addAlbum("Trips");
        openAlbum("Trips");
        addAlbum("Rome");
        addAlbum("Paris");
        pressBack();
        addAlbum("Trips2");
        addThroughListing(writeJpeg(listedDir(), "view.jpg", 40, 30, 0, 1000000000000L));
        // The activity is torn down and start() runs again, so the second screen must be built
        // from what was stored.
        controller.pause().stop().destroy();

        start();

        assertEquals(View.GONE, view(R.id.tvNoContent).getVisibility());
        View trips = rows().get(0);
        // Trips is the first row, with order index 1. Its sub-albums are joined with a comma,
        // Paris before Rome, though Rome was added first.
        assertEquals("1", text(trips, R.id.orderIndex));
        assertEquals("Trips", text(trips, R.id.title));
        assertEquals("Paris, Rome", text(trips, R.id.subPictureDirs));
        GridView grid = view(R.id.gvPictures);
        // The grid has five columns and holds the one root picture, whose thumbnail is 40 wide
        // like its 40 by 30 source.
        assertEquals(5, grid.getNumColumns());
        assertEquals(1, grid.getAdapter().getCount());
        Drawable thumbnail = ((ImageView) grid.getChildAt(0).findViewById(R.id.ivImage)).getDrawable();
        assertEquals(40, ((BitmapDrawable) thumbnail).getBitmap().getWidth());
    }
}
