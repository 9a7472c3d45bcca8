package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.nerenaapps.picno.R;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import app.database.DatabaseManager;
import app.image.model.ImageHolder;
import app.media.util.FileUtils;
import app.repository.PictureRepository;
import app.repository.RepositoryFactory;
import app.settings.CameraPaths;
import nerenaapps.com.pictexter.sl.dto.VPictureDir;
import nerenaapps.com.pictexter.ui.activities.FragmentHostActivity;
import sun.misc.Unsafe;

/**
 * Starts the app as a user does and drives it through its views, menus and dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected ActivityController<FragmentHostActivity> controller;
    protected FragmentHostActivity activity;

    /**
     * Static state lives on across tests in one sandbox, while each test has a new application
     * and new folders: the database helper, the camera folder and FileProvider's roots.
     */
    @Before
    public void resetStatics() throws Exception {
        Field instance = DatabaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field cameraDirectory = CameraPaths.class.getField("cameraDirectory");
        Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Unsafe unsafe = (Unsafe) theUnsafe.get(null);
        unsafe.putObject(unsafe.staticFieldBase(cameraDirectory), unsafe.staticFieldOffset(cameraDirectory),
                FileUtils.getExternalFile(nerenaapps.com.pictexter.app.App.getAppContext(),
                        Environment.DIRECTORY_PICTURES, "Camera/").getAbsolutePath());
        Field fileProviderRoots = FileProvider.class.getDeclaredField("sCache");
        fileProviderRoots.setAccessible(true);
        ((Map<?, ?>) fileProviderRoots.get(null)).clear();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    protected void start() {
        controller = Robolectric.buildActivity(FragmentHostActivity.class).setup();
        activity = controller.get();
        idle();
    }

    /** Runs what the main thread has to do, delayed work included. */
    protected void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    protected Fragment shown() {
        return activity.getFragmentManager().findFragmentById(R.id.flContent);
    }

    protected <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    protected void click(int id) {
        view(id).performClick();
        idle();
    }

    protected void clickPopupItem(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idle();
    }

    protected void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    protected DialogFragment dialogFragment(String tag) {
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    protected String root() {
        return app.export.FileUtils.getPicturesDir(activity);
    }

    protected PictureRepository repository() {
        return RepositoryFactory.createPictureRepository();
    }

    /** Add menu, add album, a name, save. */
    protected void addAlbum(String name) {
        click(R.id.btnAddMenu);
        clickPopupItem(R.id.add_picture_dir);
        View dialog = dialogFragment("fragment_add_exercise_dialog").getView();
        ((EditText) dialog.findViewById(R.id.txtPictureDirectoryName)).setText(name);
        dialog.findViewById(R.id.btnSavePictureDirectory).performClick();
        idle();
    }

    protected void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** The album rows of the shown album screen. */
    protected List<View> rows() {
        RecyclerView list = view(R.id.rvPictureDirs);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    protected String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    protected List<String> rowNames() {
        List<String> names = new ArrayList<>();
        for (View row : rows()) {
            names.add(text(row, R.id.title));
        }
        return names;
    }

    protected View row(String name) {
        return rows().get(rowNames().indexOf(name));
    }

    /** Taps the album's row. */
    protected void openAlbum(String name) {
        row(name).performClick();
        idle();
    }

    /**
     * Starts the app with the given albums at the root and three pictures in the first: c.jpg
     * (newest, EXIF orientation 6), b.jpg and a.jpg, each 40 x 20.
     */
    protected VPictureDir startWithPictures(String... albums) throws Exception {
        start();
        for (String album : albums) {
            addAlbum(album);
        }
        openAlbum(albums[0]);
        addThroughListing(writeJpeg(listedDir(), "a.jpg", 40, 20, 0, 1000000000000L),
                writeJpeg(listedDir(), "b.jpg", 40, 20, 0, 1100000000000L),
                writeJpeg(listedDir(), "c.jpg", 40, 20, 6, 1200000000000L));
        return repository().findPictureDir(root() + "/" + albums[0]);
    }

    /** The thumbnail at a position in the album screen's grid. */
    protected View thumbnail(int position) {
        return ((GridView) view(R.id.gvPictures)).getChildAt(position).findViewById(R.id.ivImage);
    }

    protected void menu(int itemId) {
        click(R.id.btnSettingsMenu);
        clickPopupItem(itemId);
    }

    /** A finger held on the view past the long-press time, then lifted. */
    protected void longPress(View view) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }

    /** A real JPEG of w x h, with an EXIF orientation unless 0, last modified at the given time. */
    protected File writeJpeg(File dir, String name, int w, int h, int orientation, long modified) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(name.hashCode()));
        graphics.fillRect(0, 0, w, h);
        ImageIO.write(image, "jpg", file);
        if (orientation != 0) {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
            exif.saveAttributes();
        }
        file.setLastModified(modified);
        return file;
    }

    /** The folder that the picture listing shows until another is chosen. */
    protected File listedDir() {
        return activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }

    /** Opens the complete listing from the album screen's add menu. */
    protected GridView openListing(int itemId) {
        click(R.id.btnAddMenu);
        clickPopupItem(itemId);
        return view(R.id.gvPictures);
    }

    /** Checks the listed pictures at the given positions, as a user taps their boxes. */
    protected void check(GridView grid, int... positions) {
        for (int position : positions) {
            grid.getChildAt(position).findViewById(R.id.chkCheckBox).performClick();
        }
    }

    /** Adds the files, all in the listed folder, to the shown album through the complete listing. */
    protected void addThroughListing(File... files) {
        GridView grid = openListing(R.id.add_picture_from_complete_listing);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            for (File file : files) {
                if (((ImageHolder) grid.getAdapter().getItem(i)).getFile().equals(file)) {
                    check(grid, i);
                }
            }
        }
        click(R.id.btnChoose);
    }
}
