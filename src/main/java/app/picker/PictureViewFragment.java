/*
 * Shows one picture of a picture directory full-screen with zoom, lets the user step cyclically
 * through that directory's pictures, edit the picture's description, and share, crop, or remove it
 * from a popup menu. pictureDirKey and pictureKey come from the saved state or the fragment
 * arguments and are written back in onSaveInstanceState. Each navigation or change updates
 * pictureKey and calls scheduleLoad; loadInBackground then reloads the picture and key list, and
 * onLoaded redraws the image and description. Cropping stores a temp path in cropOutputPath, and
 * the UCrop result imports that file as a new picture before returning to the directory view.
 */
package app.picker;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.nerenaapps.picno.R;
import com.yalantis.ucrop.UCrop;

import app.error.ErrorNotifier;
import app.exception.ErrorHandler;
import app.exception.ResourceException;
import app.export.FileUtils;
import app.export.ImageCropper;
import app.export.RotatingPictureAdder;
import app.export.PictureSharer;
import app.export.callback.OnFinishListener;
import app.export.callback.OnScaleChangeListener;
import app.media.util.BitmapUtils;
import app.media.util.StorageUtils;
import app.settings.SettingsStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nerenaapps.com.pictexter.sl.dto.VPicture;
import nerenaapps.com.pictexter.ui.swipe.TouchImageView;

public class PictureViewFragment extends PickerFragmentBase implements View.OnClickListener, OnScaleChangeListener, PopupMenu.OnMenuItemClickListener {
    /**
     * Key of the directory being browsed; together with pictureKey it is saved and restored under
     * "PICTURE_DIR_KEY".
     */
    private String pictureDirKey;
    /**
     * Picture filled in by reloadPicture; menu actions, sharing and description editing all read
     * it, so they need a finished load.
     */
    private VPicture picture;
    private String pictureKey;
    /**
     * Keys in the order the repository returns them. The list stays null until loadPictureKeys
     * fills it once per instance; after that only deletePicture changes it.
     */
    private List<String> pictureKeys;
    /**
     * Temp file path chosen by startCrop and read back by onCropResult when the crop result
     * arrives.
     */
    private String cropOutputPath;

    public PictureViewFragment() {
        this.pictureKeys = null;
    }

    /**
     * Width in pixels of the activity's content view, used as the target size for sampled
     * decoding; it is 0 before the view has been laid out.
     */
    public static int getContentWidth(Activity activity) {
        return activity.findViewById(android.R.id.content).getWidth();
    }

    private EditText getDescriptionEditor() {
        return rootView.findViewById(R.id.etViewingPicture);
    }

    private ImageButton getNextButton() {
        return rootView.findViewById(R.id.imgBtnNext);
    }

    private ImageButton getPreviousButton() {
        return rootView.findViewById(R.id.imgBtnPrevious);
    }

    private ImageButton getSaveDescriptionButton() {
        return rootView.findViewById(R.id.imgBtnSavePictureDescription);
    }

    private ImageButton getSettingsButton() {
        return rootView.findViewById(R.id.btnSettingsMenu);
    }

    private TouchImageView getPictureView() {
        return rootView.findViewById(R.id.ivViewingPicture);
    }

    /**
     * The null check makes this a one-time load, so later reloads fetch only the picture and keep
     * the cached key order.
     */
    private void loadPictureKeys() throws Exception {
        if (this.pictureKeys == null) {
            List<VPicture> pictures = this.repository.getPictures(this.pictureDirKey);
            this.pictureKeys = new ArrayList<>();

            for (VPicture p : pictures) {
                this.pictureKeys.add(p.getPk_key());
            }
        }
    }

    private VPicture loadPicture() throws Exception {
        return repository.getPicture(pictureKey, pictureDirKey);
    }

    /**
     * Finds the key before the current one and wraps around. With keys [a, b, c], current a gives
     * c and current b gives a. Unlike showPreviousPicture, it throws when the current key is not
     * in the list.
     */
    private String findPreviousKey() throws Exception {

        for (int i = 0; i < pictureKeys.size(); i++) {
            String key = pictureKeys.get(i);

            if (i == 0 && key.equals(this.pictureKey)) {
                return pictureKeys.get(pictureKeys.size() - 1);
            } else if (key.equals(this.pictureKey)) {
                return pictureKeys.get(i - 1);
            }
        }

        throw new Exception("Previous picture key not found");
    }

    private RelativeLayout getEditContainer() {
        return rootView.findViewById(R.id.rlEditContainerViewingPicture);
    }

    private RelativeLayout getNavigationContainer() {
        return rootView.findViewById(R.id.rlNavigationContainer);
    }

    private TextView getClickArea() {
        return rootView.findViewById(R.id.tvClickArea);
    }

    private TextView getDescriptionView() {
        return rootView.findViewById(R.id.tvViewingPicture);
    }

    /**
     * Loads the picture first, then the key list, which depends only on pictureDirKey. Any failure
     * is passed to ErrorNotifier.rethrowOnMainThread.
     */
    private void reloadPicture()  {
        try {
            picture = loadPicture();
            loadPictureKeys();
        } catch (Exception e) {
            ErrorNotifier.rethrowOnMainThread(e);
        }
    }

    /**
     * Builds the directory screen's arguments from the loaded picture's directory, so picture must
     * be non-null here.
     */
    private void showPictureDirFragment() {
        Bundle args = new Bundle();
        args.putString("PATH", picture.getFk_pictureDir().getPath());
        args.putString("PICTURE_DIR_KEY", picture.getFk_pictureDir().getPk_key());

        HandleContentFragment handleContentFragment = new HandleContentFragment();
        handleContentFragment.setArguments(args);

        showFragment(handleContentFragment);
    }

    /**
     * Only RESULT_OK imports the cropped file; every other result code leaves things as they are.
     */
    private void onCropResult(int resultCode,  Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            importFile(cropOutputPath);
        }
    }

    /**
     * Listeners are attached first. restoreState must run before updateView, because the load
     * reads pictureDirKey and pictureKey, and initRepository must run before the load uses the
     * repository.
     */
    private void setupViews(Bundle savedInstanceState) {
        getSettingsButton().setOnClickListener(this);
        getClickArea().setOnClickListener(this);
        getSaveDescriptionButton().setOnClickListener(this);
        getDescriptionEditor().setOnClickListener(this);
        // The keyboard shows a Done action; the raw text input type sets the keyboard without
        // changing how the editor displays its text.
        getDescriptionEditor().setImeOptions(EditorInfo.IME_ACTION_DONE);
        getDescriptionEditor().setRawInputType(InputType.TYPE_CLASS_TEXT);
        getDescriptionView().setOnClickListener(this);
        getPictureView().setOnClickListener(this);
        getPreviousButton().setOnClickListener(this);
        getNextButton().setOnClickListener(this);

        setupZoomListener();
        setRetainInstance(true);
        initRepository();
        restoreState(savedInstanceState);
        updateView();
    }

    /**
     * A saved bundle takes priority over the fragment arguments; when both are absent, both keys
     * stay null.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            pictureDirKey = savedInstanceState.getString("PICTURE_DIR_KEY");
            pictureKey = savedInstanceState.getString("PICTURE_KEY");
        } else {

            Bundle args = getArguments();

            if (args != null) {
                pictureDirKey = args.getString("PICTURE_DIR_KEY");
                pictureKey = args.getString("PICTURE_KEY");
            }
        }
    }

    private void refreshView() {
        scheduleLoad();
    }

    /**
     * The current key moves to the previous picture before the removal. With keys [a, b, c],
     * deleting b leaves [a, c] and shows a. With only [a], the previous key is a itself, the list
     * becomes empty, and the user returns to the directory view.
     */
    private void deletePicture() {
        try {
            String deletingPictureKey = this.picture.getPk_key();
            String deletingPictureDirKey = this.picture.getFk_pictureDir().getPk_key();

            this.pictureKey = findPreviousKey();
            this.pictureKeys.remove(deletingPictureKey);

            repository.removePicture(deletingPictureKey, deletingPictureDirKey);

            if (pictureKeys.size() == 0) {
                showPictureDirFragment();
            } else {
                scheduleLoad();
            }

        } catch (ResourceException ex) {
            // A ResourceException is shown as a toast; any other failure is rethrown through
            // ErrorNotifier.
            ErrorNotifier.logAndToast(R.string.nothing_to_add, ex);
        } catch (Exception e) {
            ErrorNotifier.rethrowOnMainThread(e);
        }
    }

    /**
     * Order matters: the text is saved first, so the description view and the closing toggle show
     * the new value.
     */
    private void saveDescription() {
        persistDescription();
        updateDescriptionText();
        toggleDescriptionEdit();
    }

    private void persistDescription() {
        // Kept outside the try so the catch block can put the old value back.
        String storedDescription = this.picture.getDescription();
        try {
            String text = getDescriptionEditor().getText().toString();

            // Writes only when the text changed. A failed write puts the stored text back and is
            // toasted; the editor still closes.
            if (!text.equals(this.picture.getDescription())) {
                this.picture.setDescription(text);
                this.repository.updatePicture(this.picture);
            }
        } catch(Exception e) {
            this.picture.setDescription(storedDescription);
            ErrorNotifier.logAndToast(R.string.unexpected_error_occurred, e);
        }
    }

    private void updateView() {
        refreshView();
    }

    private void setupZoomListener() {
        // The fragment itself receives the picture view's scale changes.
        getPictureView().setOnScaleChangeListener(this);
    }

    private void onPictureChanged() {
        loadImage();
        updateDescriptionText();
    }

    /**
     * Shares the original full-size file through the FileProvider authority, not the sampled
     * bitmap shown on screen.
     */
    private void sharePicture() {
        File pictureFile = new File(FileUtils.getOriginalDir(
                this.picture.getFk_pictureDir().getPath()),
                picture.getFileName());

        Uri uri = FileProvider.getUriForFile(activity, "com.nerenaapps.picno.data.fileprovider", pictureFile);

        PictureSharer sharer = new PictureSharer(getActivity());
        sharer.shareSingle(uri, this.picture.getDescription());
    }

    /**
     * Decodes the original sampled down to the screen size and applies its EXIF rotation. It saves
     * the result as a JPEG with the same file name under the pictures directory's "ReducedSizes"
     * folder, registers it with the media scanner, then shares that copy.
     */
    private void shareReducedPicture() {
        try {
            File pictureFile = new File(FileUtils.getOriginalDir(
                    this.picture.getFk_pictureDir().getPath()),
                    picture.getFileName());

            Bitmap reducedPicture = BitmapUtils.decodeSampled(pictureFile.getAbsolutePath(),
                    PictureViewFragment.getContentWidth(activity), PictureViewFragment.getContentHeight
                            (activity));

            reducedPicture = BitmapUtils.rotateByExif(reducedPicture, pictureFile.getAbsolutePath());

            File outputFile = new File(FileUtils.getPicturesDir(activity) +
                    "/ReducedSizes", pictureFile.getName());

            // Goes ahead only if the folder already exists or can be created; otherwise an
            // exception is handed to ErrorNotifier.
            if (outputFile.getParentFile().exists() || outputFile.getParentFile().mkdirs()) {

                BitmapUtils.saveJpeg(reducedPicture, outputFile.getAbsolutePath());
                StorageUtils.scanFile(activity, outputFile.getAbsolutePath());

                Uri uri = FileProvider.getUriForFile(activity, "com.nerenaapps.picno.data.fileprovider", outputFile);

                PictureSharer sharer = new PictureSharer(getActivity());
                sharer.shareSingle(uri, this.picture.getDescription());

            } else {
                throw new Exception("Could not create directory: " + outputFile.getParentFile());
            }

        } catch (Exception e) {
            ErrorNotifier.rethrowOnMainThread(e);
        }
    }

    /**
     * Moves to the next key and wraps from last to first: with [a, b, c], c gives a and a gives b.
     * If the current key is missing, pictureKey stays the same and the same picture reloads.
     */
    private void showNextPicture() {
        for (int i = 0; i < pictureKeys.size(); i++) {
            String key = pictureKeys.get(i);

            if (i == pictureKeys.size() - 1 && key.equals(pictureKey)) {
                pictureKey = pictureKeys.get(0);
                // The break is needed: without it, the next iteration would match the newly
                // assigned key and advance again.
                break;
            } else if (key.equals(pictureKey)) {
                pictureKey = pictureKeys.get(i + 1);
                break;
            }
        }

        scheduleLoad();
    }

    /**
     * A missing file shows the no-image drawable instead of throwing. An existing file is decoded
     * at roughly the content view size and then turned upright by its EXIF data.
     */
    private void loadImage() {
        try {

            File pictureFile = new File(FileUtils.getOriginalDir(
                    this.picture.getFk_pictureDir().getPath()),
                    picture.getFileName());

            TouchImageView pictureView = getPictureView();

            if (pictureFile.exists()) {

                Bitmap bitmap = BitmapUtils.decodeSampled(pictureFile.getAbsolutePath(),
                        PictureViewFragment.getContentWidth(activity), PictureViewFragment.getContentHeight(activity));

                bitmap = BitmapUtils.rotateByExif(bitmap, pictureFile.getAbsolutePath());

                pictureView.setImageBitmap(bitmap);

            } else {
                pictureView.setImageResource(R.drawable.no_image_with_no_frame);
            }
        } catch (Exception e) {
            ErrorNotifier.rethrowOnMainThread(e);
        }
    }

    /**
     * isShown on the editor decides the direction. Opening fills the editor with the description,
     * or an empty string when it is null, and hides the click area and description view. Closing
     * reverses this and refreshes the description text.
     */
    private void toggleDescriptionEdit() {

        if (!getDescriptionEditor().isShown()) {
            getDescriptionEditor()
                    .setText((picture.getDescription() != null ?
                        picture.getDescription() : ""));

            getDescriptionEditor().setVisibility(View.VISIBLE);
            getEditContainer().setVisibility(View.VISIBLE);

            getClickArea().setVisibility(View.GONE);
            getDescriptionView().setVisibility(View.GONE);

        } else {
            getDescriptionEditor().setVisibility(View.GONE);
            getEditContainer().setVisibility(View.GONE);

            getClickArea().setVisibility(View.VISIBLE);
            getDescriptionView().setVisibility(View.VISIBLE);
            getEditContainer().setVisibility(View.GONE);
            updateDescriptionText();
        }
    }

    /**
     * A null or empty description hides the view completely instead of showing an empty label.
     */
    private void updateDescriptionText() {

        if (this.picture.getDescription() == null || this.picture.getDescription().equals("")) {
            getDescriptionView().setVisibility(View.GONE);
            return;
        }

        getDescriptionView()
                .setText(picture.getDescription() != null ?
                        picture.getDescription() : "");

        getDescriptionView().setVisibility(View.VISIBLE);
    }

    /**
     * Mirrors showNextPicture in the other direction: with [a, b, c], a wraps to c. The break
     * stops the loop from stepping back a second time.
     */
    private void showPreviousPicture() {
        for (int i = 0; i < pictureKeys.size(); i++) {
            String key = pictureKeys.get(i);

            if (i == 0 && key.equals(pictureKey)) {
                pictureKey = pictureKeys.get(pictureKeys.size() - 1);
                break;
            } else if (key.equals(pictureKey)) {
                pictureKey = pictureKeys.get(i - 1);
                break;
            }
        }

        scheduleLoad();
    }

    /**
     * The popup is anchored to the tapped view; onMenuItemClick handles the chosen item.
     */
    private void showSettingsMenu(View sender) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), sender);
        popupMenu.setOnMenuItemClickListener(this);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.menu_view_picture_fragment_settings, popupMenu.getMenu());
        popupMenu.show();
    }

    /**
     * Adds the file as a new picture to the current directory, using SettingsStore.getItemSize for
     * both dimensions, and returns to the directory view only once the adder reports it has
     * finished.
     */
    private void importFile(String path) {
        RotatingPictureAdder importer = new RotatingPictureAdder(activity, this.repository);

        importer.setListener(new OnFinishListener() {
            @Override
            public void onFinish() {
                showPictureDirFragment();
            }
        });

        importer.addPicture(this.pictureDirKey, new File(path),
                SettingsStore.getItemSize(), SettingsStore.getItemSize());
    }

    /**
     * The temp output path is stored before cropping starts, because onActivityResult routes
     * UCrop.REQUEST_CROP to onCropResult, which imports cropOutputPath. Failures here go to
     * ErrorHandler.logAndThrow, unlike the ErrorNotifier calls elsewhere.
     */
    private void startCrop() {
        try {
            File sourcePicture = new File(FileUtils.getOriginalDir(
                    this.picture.getFk_pictureDir().getPath()),
                    picture.getFileName());

            cropOutputPath = ImageCropper.createTempCropFile(activity).getAbsolutePath();
            ImageCropper cropper = new ImageCropper(activity);

            cropper.crop(sourcePicture.getAbsolutePath(), cropOutputPath);

        } catch (Exception e) {
            ErrorHandler.logAndThrow(e);
        }
    }

    /**
     * Height counterpart of getContentWidth; it is also 0 before layout.
     */
    public static int getContentHeight(Activity activity) {
        return activity.findViewById(android.R.id.content).getHeight();
    }

    public void onKeyDown(int keyCode) {
        // Only the back key is handled; other keys are ignored.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showPictureDirFragment();
        }
    }

    /**
     * Reloads the picture and key data, then redraws through the load cycle.
     */
    public void onPictureUpdated() {
        scheduleLoad();
    }

    /**
     * Called through setupZoomListener: the previous/next container is visible only while the
     * picture is zoomed in and hidden at normal scale.
     */
    @Override
    public void onScaleChanged() {
        if(getPictureView().isZoomed()) {
            getNavigationContainer().setVisibility(View.VISIBLE);
        } else {
            getNavigationContainer().setVisibility(View.GONE);
        }
    }

    /**
     * Returns false when the base class asks whether to show progress for this fragment's loads.
     */
    @Override
    public boolean showsProgress() {
        return false;
    }

    /**
     * Runs after loadInBackground has set picture, and redraws the image and description from it.
     */
    @Override
    public void onLoaded() {
        onPictureChanged();
    }

    @Override
    public void loadInBackground() {
        reloadPicture();
    }

    /**
     * Request codes 5 and 15 both reload only on RESULT_OK; crop results go to onCropResult, and
     * unknown codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 5:
                if (resultCode == Activity.RESULT_OK) {
                    scheduleLoad();
                }
                break;

            case 15:
                if (resultCode == Activity.RESULT_OK) {
                    scheduleLoad();
                }
                break;

            case UCrop.REQUEST_CROP:
                onCropResult(resultCode, data);
                break;
        }
    }

    /**
     * Matches the clicked view by identity against freshly looked-up views. Clicks on the editor,
     * the description view and the picture view are passed to the base class.
     */
    @Override
    public void onClick(View v) {
         if (v == rootView.findViewById(R.id.tvClickArea)) {
            toggleDescriptionEdit();
        } else if (v == rootView.findViewById(R.id.imgBtnPrevious)) {
            showPreviousPicture();
        } else if (v == rootView.findViewById(R.id.imgBtnNext)) {
            showNextPicture();
        } else if (v == rootView.findViewById(R.id.imgBtnSavePictureDescription)) {
            saveDescription();
        } else if (v == rootView.findViewById(R.id.btnSettingsMenu)) {
             showSettingsMenu(v);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // let the sensor decide the orientation
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        // rootView must be set before setupViews, because every view getter looks up views through
        // it.
        this.rootView = inflater.inflate(R.layout.fragment_view_picture, container, false);
        setupViews(savedInstanceState);

        return this.rootView;
    }

    /**
     * Returns true for the five handled items and false for any other id, so unknown items fall
     * through to other handlers.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.share:
                sharePicture();
                break;

            case R.id.share_with_reduced_size:
                shareReducedPicture();
                break;

            case R.id.set_info:
                toggleDescriptionEdit();
                break;

            case R.id.crop_into_new_picture:
                startCrop();
                break;

            case R.id.remove:
                deletePicture();
                break;

            default:
                return false;
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The settings action is consumed without doing anything; every other item goes to the
        // base class.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only the two keys are saved; the key list is rebuilt from the repository on the next load.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("PICTURE_DIR_KEY", pictureDirKey);
        outState.putString("PICTURE_KEY", pictureKey);
    }
}
