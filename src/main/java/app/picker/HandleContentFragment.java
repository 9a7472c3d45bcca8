/*
 * Shows the current album's sub-albums in a drag-sortable list and its pictures in a five-column
 * grid, and routes every add, delete, move, share, export and sort action from two popup menus and
 * a row of selection buttons. On creation, setupViews builds the repository, settings, camera
 * helper and pathState, applies saved state or arguments, then reloadContent rebuilds the album
 * list and works out the square cell size before calling scheduleLoad. loadInBackground fills
 * pictureDirs and pictures for pathState, and onLoaded redraws the views from them. Camera,
 * gallery and crop flows start external activities under numeric request codes that
 * onActivityResult dispatches. The crop flows take two results in a row and share
 * capturedImagePath and cropOutputPath, which onSaveInstanceState keeps across activity
 * recreation.
 */
package app.picker;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nerenaapps.picno.R;
import com.yalantis.ucrop.UCrop;

import app.album.AlbumRemover;
import app.album.ChooseDirectoryDialog;
import app.album.PictureRemover;
import app.dialog.album.SetPictureDirFragment;
import app.error.ErrorNotifier;
import app.exception.ErrorHandler;
import app.exception.ResourceException;
import app.export.BackupSharer;
import app.export.CameraImageSaver;
import app.export.DataImporter;
import app.export.GalleryPicker;
import app.export.HtmlExporter;
import app.export.ImageCropper;
import app.export.ImageRotator;
import app.export.NotesExporter;
import app.export.RotatingPictureAdder;
import app.export.PictureSharer;
import app.export.callback.OnCloseListener;
import app.export.callback.OnDeleteListener;
import app.export.callback.OnFinishListener;
import app.export.callback.OnCancelListener;
import app.export.callback.OnSelectionClearedListener;
import app.export.callback.OnReloadListener;
import app.export.callback.OnDropListener;
import app.export.callback.PictureActions;
import app.export.callback.PictureView;
import app.media.util.FileUtils;
import app.media.util.PictureDirOrder;
import app.permission.PermissionHelper;
import app.settings.SettingsStore;
import app.settings.StringResources;
import app.task.SelectAllTask;
import app.task.DeselectAllTask;
import app.touch.DragStarter;
import app.touch.SwipeTouchHelper;
import app.ui.picker.PictureDirAdapter;
import app.ui.picker.PictureSelectAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nerenaapps.com.pictexter.sl.dto.VPicture;
import nerenaapps.com.pictexter.sl.dto.VPictureDir;

public class HandleContentFragment extends PickerFragmentBase implements PictureActions, PictureView,
		OnFinishListener, PopupMenu.OnMenuItemClickListener, OnDeleteListener {

	private static final String TAG = HandleContentFragment.class.getName();
	/**
	 * Grid adapter, created on the first load and only given a new list after that. It stays null
	 * until then, which is why the selection helpers check it.
	 */
	private PictureSelectAdapter pictureAdapter;
	/**
	 * Replaced with a new, empty adapter on every reloadContent. It is filled later by
	 * updateDirList.
	 */
	private PictureDirAdapter dirAdapter;
	private SettingsStore appSettings;
	/**
	 * File the camera writes to. onCameraResult imports it, and onCameraCropResult crops from it.
	 */
	private String capturedImagePath;
	private CameraImageSaver cameraHelper;
	/**
	 * Temp file the crop writes to, imported when the crop result arrives. It is saved under the
	 * key "EXPORTED_PATH".
	 */
	private String cropOutputPath;
	/**
	 * Path and key of the album on screen. Directories are loaded by path and pictures by key. A
	 * null path makes the title show the root string.
	 */
	private PictureDirManager pathState;
	private List<VPictureDir> pictureDirs;
	private List<VPicture> pictures;
	/**
	 * Column count for the grid, for rowCount and for the cell width. For example, a 1080 px wide
	 * grid gives 216 px cells.
	 */
	private final int numColumns = 5;
	/**
	 * Last request code this fragment launched. It is set before launching, so onSaveInstanceState
	 * can tell whether a camera or crop flow is pending.
	 */
	private int requestCode;
	/**
	 * Cell size in pixels, square in both code paths. It is passed to the grid adapter and to
	 * RotatingPictureAdder.
	 */
	private int itemWidth;
	private int itemHeight;
	/**
	 * Drag helper on the album list, replaced each time setupDirectoryList runs.
	 */
	private ItemTouchHelper touchHelper;
	/**
	 * Used only for notifyWhenLaidOut's repeated posts.
	 */
	private Handler layoutHandler = new Handler();

	/**
	 * Keys written here must match those read by readState. pathState must already exist, which
	 * setupViews guarantees before any save can happen.
	 */
	private void saveState(Bundle outState) {
		outState.putInt("REQUEST_CODE", requestCode);
		outState.putInt("ITEM_WIDTH", itemWidth);
		outState.putInt("ITEM_HEIGHT", itemHeight);

		outState.putString("PICTURE_DIR_KEY", pathState.getPkKey());
		outState.putString("PATH", pathState.getPath());

		outState.putString("CAPTURED_IMAGE_PATH", capturedImagePath);
		outState.putString("EXPORTED_PATH", cropOutputPath);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		// State is written only while the last launched request is a camera capture (20, or 22 with
		// crop) or a gallery pick to crop (24). That flow needs capturedImagePath, or the crop's
		// cropOutputPath, after the activity may have been recreated behind the camera or the crop.
		if (requestCode == 20 || requestCode == 22 || requestCode == 24) {
			saveState(outState);
		}

		super.onSaveInstanceState(outState);
	}

	/**
	 * Opens a store search for the publisher name taken from resources.
	 */
	private void openMarketPublisher() {
		Intent marketIntent = new Intent(Intent.ACTION_VIEW);
		marketIntent.setData(Uri
				.parse("market://search?q=pub:" + StringResources.getString(R.string.publisher)));
		startActivity(marketIntent);
	}

	/**
	 * Adds the file to the album with pathState's key, sized to the grid cell. Passing this as the
	 * listener lets onFinish reload the grid afterwards.
	 */
	private void importImage(String importFromPath) {
		RotatingPictureAdder adder = new RotatingPictureAdder(activity, repository);
		adder.setListener(this);
		adder.addPicture(pathState.getPkKey(), new File(importFromPath), itemWidth, itemHeight);
	}

	private void importNotes() {
		// ReloadHandler notifies the parent activity when the import dialog closes.
		DataImporter importer = new DataImporter(activity, new ReloadHandler(), repository);
		importer.showImportDialog();
	}

	/**
	 * Any exception is rethrown on the main thread. The other export and share actions also show a
	 * ResourceException as a toast with its message id.
	 */
	private void exportNotes() {
		try {
			NotesExporter exporter = new NotesExporter(activity, repository);
			exporter.exportNotes();
		} catch (Exception ex) {
			ErrorNotifier.rethrowOnMainThread(ex);
		}
	}

	/**
	 * Backs up only the pictures selected in the grid.
	 */
	private void backupPictures() {
		try {
			BackupSharer sharer = new BackupSharer(activity);
			sharer.backupPictures(pictureAdapter.getSelectedPictures());
		} catch (ResourceException ex) {
			ErrorNotifier.logAndToast(ex.getMessageId(), ex);
		} catch (Exception e) {
			ErrorNotifier.rethrowOnMainThread(e);
		}
	}

	/**
	 * Uses request code 29, so the dialog's result returns through onActivityResult to
	 * onDirectoriesChanged. An album must be selected in dirAdapter, because its key is passed as
	 * well as the path.
	 */
	private void showChangeDirDialog() {

		Bundle arguments = new Bundle();
		arguments.putString("PATH", pathState.getPath());
		arguments.putString("PICTURE_DIR_KEY", dirAdapter.getSelectedDir().getPk_key());

		FragmentManager fm = getFragmentManager();
		SetPictureDirFragment dialog = new SetPictureDirFragment();
		dialog.setArguments(arguments);
		dialog.setTargetFragment(HandleContentFragment.this, 29);
		dialog.show(fm, "fragment_change_exercise_dialog");
	}

	/**
	 * Uses request code 5. Only the parent path is passed, since no album exists yet; the result
	 * goes to onDirectoriesChanged like a rename.
	 */
	private void showAddDirDialog() {
		Bundle arguments = new Bundle();
		arguments.putString("PATH", pathState.getPath());
		FragmentManager fm = getFragmentManager();
		SetPictureDirFragment dialog = new SetPictureDirFragment();
		dialog.setArguments(arguments);
		dialog.setTargetFragment(HandleContentFragment.this, 5);
		dialog.show(fm, "fragment_add_exercise_dialog");
	}

	/**
	 * Each of the three listeners reacts differently. Clearing the selection hides the buttons, a
	 * reload schedules a fresh load of the current album, and a cancel calls reloadContent, which
	 * rebuilds the album list and the grid setup.
	 */
	private void showDeleteDialog() {

		PictureRemover remover = new PictureRemover(activity, repository);
		remover.setPictureAdapter(pictureAdapter);
		remover.setSelectionListener(new OnSelectionClearedListener() {
			@Override
			public void onSelectionCleared() {
				hideSelectionButtons();
			}
		});

		remover.setReloadListener(new OnReloadListener() {
			@Override
			public void onReload() {
				scheduleLoad();
			}
		});

		remover.setCancelListener(new OnCancelListener() {
			@Override
			public void onCancel() {
				reloadContent();
			}
		});

		remover.confirmRemoval();
	}

	/**
	 * Wired like showDeleteDialog, but it also gets dirAdapter, whose removed keys mark the albums
	 * to delete. dirAdapter reaches it through onDelete.
	 */
	private void showDeleteDirDialog() {

		AlbumRemover remover = new AlbumRemover(activity, repository);
		remover.setDirAdapter(dirAdapter);
		remover.setPictureAdapter(pictureAdapter);

		remover.setSelectionListener(new OnSelectionClearedListener() {
			@Override
			public void onSelectionCleared() {
				hideSelectionButtons();
			}
		});

		remover.setReloadListener(new OnReloadListener() {
			@Override
			public void onReload() {
				scheduleLoad();
			}
		});

		remover.setCancelListener(new OnCancelListener() {
			@Override
			public void onCancel() {
				reloadContent();
			}
		});

		remover.showConfirmDialog();
	}

	/**
	 * Moves the selected pictures out of the current path. No cancel listener is set, so a
	 * cancelled move keeps the selection and the buttons as they are.
	 */
	private void showMoveDialog() {

		ChooseDirectoryDialog dialog = new ChooseDirectoryDialog(activity, repository);
		dialog.setPictureAdapter(pictureAdapter);
		dialog.setSourcePath(pathState.getPath());
		dialog.setSelectionListener(new OnSelectionClearedListener() {
			@Override
			public void onSelectionCleared() {
				hideSelectionButtons();
			}
		});

		dialog.setReloadListener(new OnReloadListener() {
			@Override
			public void onReload() {
				scheduleLoad();
			}
		});

		dialog.show();
	}

	private void loadPartialListing() {
		// A limit of 50 pictures. The complete listing in onMenuItemClick passes 0 instead.
		openPictureList(50);
	}

	private void exportContentAsWebpage() {
		try {
			HtmlExporter exporter = new HtmlExporter(getActivity());
			exporter.export(pictureAdapter.getSelectedPictures());
		} catch (ResourceException ex) {
			ErrorNotifier.logAndToast(ex.getMessageId(), ex);
		} catch (Exception e) {
			ErrorNotifier.rethrowOnMainThread(e);
		}
	}

	private void sharePictures() {

		try {
			PictureSharer sharer = new PictureSharer(activity);
			sharer.shareSelected(pictureAdapter.getSelectedPictures());
		} catch (ResourceException ex) {
			ErrorNotifier.logAndToast(ex.getMessageId(), ex);
		} catch (Exception e) {
			ErrorNotifier.rethrowOnMainThread(e);
		}
	}

	/**
	 * requestCode is set before the camera starts. If the activity is recreated while the camera
	 * is open, onSaveInstanceState then saves capturedImagePath, and onActivityResult code 20 can
	 * still import it.
	 */
	protected void captureImage() {

		try {
			requestCode = 20;
			File imageFile = CameraImageSaver.createCaptureFile();
			capturedImagePath = imageFile.getAbsolutePath();
			cameraHelper.setImagePath(capturedImagePath);
			cameraHelper.startCapture(20);
		} catch (Exception ex) {
			ErrorNotifier.rethrowOnMainThread(ex);
		}
	}

	/**
	 * Same as captureImage, but with code 22. The result starts a crop instead of importing, and
	 * the crop's own result does the import.
	 */
	protected void captureImageWithCrop() {

		try {
			requestCode = 22;
			File imageFile = CameraImageSaver.createCaptureFile();
			capturedImagePath = imageFile.getAbsolutePath();
			cameraHelper.setImagePath(capturedImagePath);
			cameraHelper.startCapture(22);
		} catch (Exception ex) {
			ErrorNotifier.rethrowOnMainThread(ex);
		}
	}

	/**
	 * Calling notifyDataSetChanged while RecyclerView is in a layout pass makes RecyclerView throw
	 * an IllegalStateException. Each retry is a fresh post to the handler, so waiting does not
	 * grow the call stack.
	 */
	protected void notifyWhenLaidOut(final Handler handler,
			final RecyclerView recyclerview,
			final RecyclerView.Adapter adapter) {
		// retry on the next loop until the RecyclerView has finished its layout pass
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!recyclerview.isComputingLayout()) {
					adapter.notifyDataSetChanged();
					return;
				}
				notifyWhenLaidOut(handler, recyclerview, adapter);
			}
		});
	}

	/**
	 * Code 23 is not among the codes onSaveInstanceState keeps, because the result imports at once
	 * from the returned Uri and needs no saved path.
	 */
	private void pickFromGallery() {

		try {
			requestCode = 23;
			GalleryPicker picker = new GalleryPicker(activity);
			picker.pick(23);
		} catch (Exception ex) {
			ErrorNotifier.rethrowOnMainThread(ex);
		}
	}

	/**
	 * Code 24 is saved on rotation, since its result starts a crop whose output path must survive
	 * until the crop result.
	 */
	private void pickFromGalleryWithCrop() {

		try {
			requestCode = 24;
			GalleryPicker picker = new GalleryPicker(activity);
			picker.pick(24);
		} catch (Exception ex) {
			ErrorNotifier.rethrowOnMainThread(ex);
		}
	}

	/**
	 * A ResourceException is shown as a toast and then returns normally, so saveDirectories goes
	 * on to the next album.
	 */
	private void saveDirectory(VPictureDir dir) {
		try {
			repository.savePictureDir(dir);
		} catch (ResourceException ex) {
			ErrorNotifier.logAndToast(ex.getMessageId(), ex);
		} catch (Exception ex) {
			ErrorNotifier.rethrowOnMainThread(ex);
		}
	}

	/**
	 * Clears both the album and the picture selections, then reloads the current album.
	 */
	private void cancelSelection() {
		clearSelection();
		scheduleLoad();
	}

	/**
	 * With no picture selected it shows a toast and opens no dialog.
	 */
	private void checkSelectionAndMove() {

		if (pictureAdapter.getSelectedPictures().size() == 0) {
			Toast toast = Toast.makeText(activity,
					R.string.you_must_choose_at_least_one_picture_to_move, Toast.LENGTH_SHORT);
			toast.show();
		} else {
			showMoveDialog();
		}

	}

	/**
	 * Only RESULT_OK shows a toast; cancelled or failed exports give no feedback here.
	 */
	private void onExportResult(int resultCode) {
		switch (resultCode) {
		case Activity.RESULT_OK:
			Toast toast = Toast.makeText(activity, StringResources.getString(R.string.data_exported),
					Toast.LENGTH_LONG);
			toast.show();
			break;
		default:
			break;
		}
	}

	/**
	 * Directories are reloaded in place here, not through scheduleLoad, then sorted by the stored
	 * ascending flag. Either sort writes the new order indices, saves each album and schedules a
	 * load.
	 */
	private void onDirectoriesChanged(int resultCode, Intent data) {
		switch (resultCode) {
		case Activity.RESULT_OK:
			try {
				pictureDirs = loadDirectories();
			} catch (Exception ex) {

				ErrorHandler.logAndThrow(ex);
			}

			if (new SettingsStore(activity).isSortAscending()) {
				sortDirsAscending();
			} else {
				sortDirsDescending();
			}

			break;
		default:
			break;
		}
	}

	/**
	 * capturedImagePath comes from captureImage, or from readState after recreation.
	 */
	private void onCameraResult(int resultCode, Intent data) {
		switch (resultCode) {
		case Activity.RESULT_OK:
			importImage(capturedImagePath);
			break;
		default:
			break;
		}
	}

	/**
	 * Order matters here. The captured photo is saved first, then cropped from capturedImagePath
	 * into a new temp file. cropOutputPath is kept because the import happens later, when code 69
	 * arrives.
	 */
	private void onCameraCropResult(int resultCode, Intent data) {
		switch (resultCode) {
		case Activity.RESULT_OK:
			try {
				cameraHelper.saveCapturedPhoto();
				File cropFile = ImageCropper.createTempCropFile(activity);
				cropOutputPath = cropFile.getAbsolutePath();
				ImageCropper cropper = new ImageCropper(activity);
				cropper.crop(capturedImagePath, cropOutputPath);
			} catch (Exception ex) {
				ErrorHandler.logAndThrow(ex);
			}

			break;
		default:
			break;
		}
	}

	/**
	 * The Uri is turned into a file path and the image is rotated into a new temp file. The
	 * rotated copy, not the gallery file, is imported.
	 */
	private void onGalleryResult(int resultCode, Intent data) {
		switch (resultCode) {
		case Activity.RESULT_OK:
			try {
				File createdFile = ImageRotator.createTempImageFile(activity);
				String destinationFilePath = createdFile.getAbsolutePath();
				ImageRotator rotator = new ImageRotator(activity);
				Uri selectedImage = data.getData();
				String imageSourcePath = FileUtils.getPathFromUri(activity, selectedImage);
				rotator.rotateImage(new File(imageSourcePath), new File(destinationFilePath));
				importImage(destinationFilePath);
			} catch (Exception ex) {
				ErrorHandler.logAndThrow(ex);
			}

			break;
		default:
			break;
		}
	}

	/**
	 * Unlike onGalleryResult, nothing is imported here. The crop output path is remembered in
	 * cropOutputPath for the later code 69 result.
	 */
	private void onGalleryCropResult(int resultCode, Intent data) {
		switch (resultCode) {
		case Activity.RESULT_OK:

			try {
				File cropFile = ImageCropper.createTempCropFile(activity);
				cropOutputPath = cropFile.getAbsolutePath();
				ImageCropper cropper = new ImageCropper(activity);
				Uri selectedImage = data.getData();
				String imageSourcePath = FileUtils.getPathFromUri(activity, selectedImage);
				cropper.crop(imageSourcePath, cropOutputPath);
			} catch (Exception ex) {
				ErrorHandler.logAndThrow(ex);
			}

			break;

		default:
			break;
		}
	}

	/**
	 * Imports cropOutputPath, which only the two crop flows (22 and 24) set.
	 */
	private void onCropResult(int resultCode, Intent data) {
		switch (resultCode) {
		case Activity.RESULT_OK:
			importImage(cropOutputPath);
			break;
		default:
			break;
		}
	}

	/**
	 * The adapter is null when no load has created it yet; the buttons are hidden only together
	 * with leaving selection mode.
	 */
	private void endSelectionAfterShare() {
		if (pictureAdapter != null) {
			pictureAdapter.exitSelectionMode();
			hideSelectionButtons();
		}
	}

	/**
	 * The requestCode parameter shadows the field, so dispatch uses the incoming code and leaves
	 * the field as it was. The camera-and-crop path, for example, runs in two steps: code 22 goes
	 * to onCameraCropResult, which starts the crop, and then UCrop.REQUEST_CROP goes to
	 * onCropResult, which imports cropOutputPath. Codes not listed are ignored. Codes 8, 27 and 51
	 * act whatever the result code is.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {

		case 5:
		case 29:
			onDirectoriesChanged(resultCode, data);
			break;

		case 20:
			onCameraResult(resultCode, data);
			break;

		case 22:
			onCameraCropResult(resultCode, data);
			break;

		case 23:
			onGalleryResult(resultCode, data);
			break;

		case 24:
			onGalleryCropResult(resultCode, data);
			break;

		case UCrop.REQUEST_CROP:
			onCropResult(resultCode, data);
			break;

		case 8:
			scheduleLoad();
			break;

		case 27:
		case 51:
			endSelectionAfterShare();
			break;

		case 52:
			onExportResult(resultCode);
			break;

		}
	}

	/**
	 * Listener for the notes import dialog.
	 */
	private class ReloadHandler implements OnCloseListener {
		@Override
		public void onClose() {
			notifyParentActivity();
		}
	}

	@Override
	public boolean showsProgress() {

		return true;
	}

	/**
	 * Looked up on every call, so rootView must already be inflated.
	 */
	private RecyclerView getDirectoryList() {
		return rootView.findViewById(R.id.rvPictureDirs);
	}

	/**
	 * Built with the current list and cell size, so itemWidth and itemHeight must be set before
	 * the first load.
	 */
	private void createPictureAdapter() {
		pictureAdapter = new PictureSelectAdapter(activity, (ArrayList<VPicture>) pictures, this,
				itemWidth, itemHeight);
		pictureAdapter.notifyDataSetChanged();
	}

	private boolean isPictureAdapterNull() {
		return this.pictureAdapter == null;
	}

	/**
	 * The first load creates the adapter, and later loads only swap its list.
	 */
	private void updatePictureAdapter() {
		if (isPictureAdapterNull()) {
			createPictureAdapter();
			return;
		}
		updatePictureAdapterData();
	}

	private void updatePictureAdapterData() {
		pictureAdapter.setPictures((ArrayList<VPicture>) pictures);
		pictureAdapter.notifyDataSetChanged();
	}

	/**
	 * Shows the root string for a null path; otherwise the last path segment, so "/a/b/Trips"
	 * shows "Trips".
	 */
	private void updateTitle() {
		if (this.pathState.getPath() == null) {
			this.getTitleView().setText(StringResources.getString(R.string.root));
			return;
		}
		this.getTitleView().setText(new File(this.pathState.getPath()).getName());
	}

	/**
	 * Sorting by VPictureDir's natural order must come before refreshDirectories, which writes
	 * order indices from the new list positions. Only then are the albums saved and a load
	 * scheduled. The flag is stored, so onDirectoriesChanged sorts the same way later.
	 */
	private void sortDirsAscending() {
		appSettings.setSortAscending(true);
		Collections.sort(pictureDirs);

		refreshDirectories();
		saveDirectories();
		scheduleLoad();
	}

	/**
	 * Order indices follow list positions, so any reorder needs this call before saving. The
	 * adapter update waits until the list is laid out.
	 */
	private void refreshDirectories() {
		PictureDirOrder.assignOrderIndices(pictureDirs);
		this.dirAdapter.setDirs(pictureDirs);
		this.notifyWhenLaidOut(layoutHandler, getDirectoryList(), this.dirAdapter);
	}

	private void saveDirectories() {

		for (VPictureDir dir : pictureDirs) {
			saveDirectory(dir);
		}
	}

	/**
	 * Sorting ascending and then reversing gives the descending order. The rest matches
	 * sortDirsAscending.
	 */
	private void sortDirsDescending() {
		appSettings.setSortAscending(false);

		Collections.sort(pictureDirs);
		Collections.reverse(pictureDirs);

		refreshDirectories();
		saveDirectories();
		scheduleLoad();
	}

	/**
	 * The selection task is started and the buttons are shown straight away, without waiting for
	 * the task.
	 */
	private void selectAllPictures() {

		new SelectAllTask(activity, pictureAdapter).start();

		showSelectionButtons();
	}

	/**
	 * The buttons are shown here as well, as in selectAllPictures.
	 */
	private void unselectAllPictures() {

		new DeselectAllTask(activity, pictureAdapter).start();

		showSelectionButtons();
	}

	private void initAppSettings() {
		appSettings = new SettingsStore(activity);
	}

	@Override
	public void openFragment(PickerFragmentBase fragment) {
		this.showFragment(fragment);
	}

	/**
	 * An album counts as selected once its key is among dirAdapter's removed keys.
	 */
	private boolean hasDirSelection() {
		return (this.dirAdapter != null) && (this.dirAdapter.getRemovedKeys().size() > 0);
	}

	@Override
	public void onDelete() {
		showDeleteDirDialog();
	}

	private boolean hasPictureSelection() {
		return (this.pictureAdapter != null) && (this.pictureAdapter.getSelectedPictures().size() > 0);
	}

	/**
	 * INVISIBLE, as used by hideSelectionButtons, keeps each button's layout space, so showing and
	 * hiding them does not shift the toolbar.
	 */
	private void showSelectionButtons() {

		getDeleteButton().setVisibility(View.VISIBLE);
		getShareButton().setVisibility(View.VISIBLE);
		getCancelButton().setVisibility(View.VISIBLE);
		getMoveButton().setVisibility(View.VISIBLE);
	}

	private void hideSelectionButtons() {
		getDeleteButton().setVisibility(View.INVISIBLE);
		getShareButton().setVisibility(View.INVISIBLE);
		getCancelButton().setVisibility(View.INVISIBLE);
		getMoveButton().setVisibility(View.INVISIBLE);
	}

	private GridView getPicturesGrid() {
		return this.rootView.findViewById(R.id.gvPictures);
	}

	private TextView getTitleView() {
		return this.rootView.findViewById(R.id.tvTitle);
	}

	private TextView getDeleteButton() {
		return this.rootView.findViewById(R.id.tvDelete);
	}

	private ImageButton getShareButton() {
		return this.rootView.findViewById(R.id.imgBtnShare);
	}

	private ImageButton getAddMenuButton() {
		return this.rootView.findViewById(R.id.btnAddMenu);
	}

	private ImageButton getSettingsMenuButton() {
		return this.rootView.findViewById(R.id.btnSettingsMenu);
	}

	private TextView getCancelButton() {
		return this.rootView.findViewById(R.id.tvCancel);
	}

	private TextView getMoveButton() {
		return this.rootView.findViewById(R.id.tvMove);
	}

	/**
	 * The grid height changes only when pictures exist; with no pictures the grid is hidden in
	 * updatePictureView.
	 */
	private void showContent() {
		TextView noContent = rootView.findViewById(R.id.tvNoContent);
		noContent.setVisibility(View.GONE);
		
		if (this.hasPictures()) {
			updateGridHeight();
		}
	}

	private void showNoContent() {

		TextView noContent = rootView.findViewById(R.id.tvNoContent);
		noContent.setVisibility(View.VISIBLE);
	}

	private void requestStoragePermissions() {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				PermissionHelper.requestPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE, 0);
			}

			PermissionHelper.requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);

	}

	private boolean hasPictures() {

		return pictures.size() > 0;
	}

	private int rowCount() {

		// Rounds up so that a partial row counts, for example 12 pictures over 5 columns gives 3
		// rows.
		return (int) Math.ceil((double) pictures.size() / numColumns);
	}

	/**
	 * Sets an explicit height of rows times cell height, so the grid shows every row at full size.
	 * For example, 12 pictures with 216 px cells give 3 × 216 = 648 px.
	 */
	private void updateGridHeight() {

		int numRows = rowCount();

		int gridHeight = itemHeight * numRows;
		ViewGroup.LayoutParams layoutParams = getPicturesGrid().getLayoutParams();
		layoutParams.height = gridHeight;
		getPicturesGrid().setLayoutParams(layoutParams);
	}

	/**
	 * Sorting by the stored order index first restores the saved order before refreshDirectories
	 * renumbers it. An empty list hides the RecyclerView.
	 */
	private void updateDirList() {

		if (this.pictureDirs.size() > 0) {

			RecyclerView recyclerView = this.rootView.findViewById(R.id.rvPictureDirs);
			recyclerView.setVisibility(View.VISIBLE);
			PictureDirOrder.sortByOrderIndex(pictureDirs);
			refreshDirectories();
		} else {
			RecyclerView recyclerView = this.rootView.findViewById(R.id.rvPictureDirs);
			recyclerView.setVisibility(View.GONE);
		}
	}

	/**
	 * The adapter is updated in both branches, so it also holds an empty list. It is attached to
	 * the grid only when there are pictures.
	 */
	private void updatePictureView() {
		if (this.hasPictures()) {
			updatePictureAdapter();
			
			this.getPicturesGrid().setAdapter(this.pictureAdapter);
			this.getPicturesGrid().setVisibility(View.VISIBLE);
		} else {
			updatePictureAdapter();
			
			this.getPicturesGrid().setVisibility(View.GONE);
		}
	}

	/**
	 * The no-content label appears only when both albums and pictures are empty; the list, grid
	 * and title are then updated in either case.
	 */
	private void refreshViews() {
		if ((this.pictureDirs.size() == 0) && (this.pictures.size() == 0)) {
			showNoContent();
		} else {
			showContent();
		}

		updateDirList();
		updatePictureView();

		updateTitle();
	}

	/**
	 * The adapter starts empty and is filled by updateDirList after the load. The drag starter
	 * reads touchHelper when a drag begins, so it always uses the helper attached last.
	 */
	private void setupDirectoryList() {

		dirAdapter = new PictureDirAdapter(activity, new ArrayList<VPictureDir>());
		this.dirAdapter.setDirListener(this);
		this.dirAdapter.setDeleteListener(this);
		this.dirAdapter.setDragStarter(new DragStarter() {
			@Override
			public void startDrag(RecyclerView.ViewHolder viewHolder) {
				touchHelper.startDrag(viewHolder);
			}
		});

		RecyclerView view = getDirectoryList();
		view.setVisibility(View.VISIBLE);
		view.setHasFixedSize(true);
		view.setAdapter(dirAdapter);
		view.setLayoutManager(new LinearLayoutManager(activity));

		SwipeTouchHelper callback = new SwipeTouchHelper(dirAdapter);
		callback.setListener(new OnDropListener() {
			
			@Override
			public void onDrop() {
				
				// A drop reorders the adapter's list, so indices are rewritten from the new
				// positions and each album is saved.
				refreshDirectories();
				saveDirectories();
				
			}
		});
		// A reload replaces the adapter, so the helper of the old one lets go of the list first.
		if (touchHelper != null) {
			touchHelper.attachToRecyclerView(null);
		}
		touchHelper = new ItemTouchHelper(callback);
		touchHelper.attachToRecyclerView(view);

	}

	/**
	 * Both branches end in scheduleLoad. Pictures therefore load only after itemWidth and
	 * itemHeight are known, because they are passed to the adapter and to RotatingPictureAdder.
	 */
	private void setupGridView() {
		this.getPicturesGrid().setNumColumns(this.numColumns);
		// -1 means no cell size is stored yet, so the grid is measured once; after that, loads
		// reuse the stored size.
		if (SettingsStore.getItemSize() != -1) {
			restoreItemSize();
		} else {
			measureItemSizeOnLayout();
		}
	}

	/**
	 * The stored size is used for both sides of the cell.
	 */
	private void restoreItemSize() {

		itemWidth = SettingsStore.getItemSize();
		itemHeight = SettingsStore.getItemSize();

		scheduleLoad();
	}

	@SuppressWarnings("deprecation")
	private void measureItemSizeOnLayout() {
		getPicturesGrid().getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						int totalWidth = getPicturesGrid().getWidth();
						
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							getPicturesGrid().getViewTreeObserver().removeOnGlobalLayoutListener(this);
						} else {
							getPicturesGrid().getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}

						itemWidth = totalWidth / numColumns;
						itemHeight = itemWidth;

						SettingsStore.setItemSize(itemWidth);

						scheduleLoad();
					}
				});
	}

	/**
	 * Albums marked in dirAdapter or pictures selected in the grid both count. With neither, a
	 * toast is shown with no exception attached.
	 */
	private void deleteSelected() {
		if (!this.hasDirSelection() && !this.hasPictureSelection()) {
			ErrorNotifier.logAndToast(R.string.you_must_choose_at_least_one_picture_or_album_to_delete,
					null);
			return;
		}
		this.showDeleteDialog();
	}

	/**
	 * The grid adapter is touched only when pictures exist, and the album marks are always
	 * cleared.
	 */
	private void clearSelection() {
		this.dirAdapter.clearRemovedKeys();

		if (this.pictures != null && this.pictures.size() > 0) {
			this.pictureAdapter.clearSelection();
		}

		this.hideSelectionButtons();
	}

	/**
	 * Only camera and crop request codes (20, 22, 24) restore state. Other saved codes leave the
	 * fields as they are.
	 */
	private void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("REQUEST_CODE")) {

				int savedRequestCode = savedInstanceState.getInt("REQUEST_CODE");

				switch (savedRequestCode) {
				case 20:
				case 22:
				case 24:
					readState(savedInstanceState);
					break;
				}
			}
		}
	}

	/**
	 * Refreshes pathState from its path and key before rebuilding the views.
	 */
	private void loadPathState() {

		try {
			this.pathState.refresh();
			reloadContent();
		} catch (Exception e) {
			ErrorNotifier.rethrowOnMainThread(e);
		}
	}

	/**
	 * Read path state from savedInstanceState.
	 * 
	 * @param savedInstanceState
	 *            the saved instance
	 */
	private void readState(Bundle savedInstanceState) {
		requestCode = savedInstanceState.getInt("REQUEST_CODE");

		itemWidth = savedInstanceState.getInt("ITEM_WIDTH");
		itemHeight = savedInstanceState.getInt("ITEM_HEIGHT");

		pathState.setPath(savedInstanceState.getString("PATH"));
		pathState.setPkKey(savedInstanceState.getString("PICTURE_DIR_KEY"));
		capturedImagePath = savedInstanceState.getString("CAPTURED_IMAGE_PATH");
		// The camera helper gets the path back, so saveCapturedPhoto in onCameraCropResult still
		// works after recreation.
		cameraHelper.setImagePath(capturedImagePath);
		cropOutputPath = savedInstanceState.getString("EXPORTED_PATH");
	}

	/**
	 * Directories are loaded by path and pictures by album key, both from pathState at the time of
	 * the load.
	 */
	private void loadData() {
		try {
			this.pictureDirs = this.loadDirectories();
			this.pictures = this.loadPictures();
		} catch (Exception ex) {

			ErrorNotifier.rethrowOnMainThread(ex);
		}
	}

	private boolean hasParent() {
		return !this.pathState.isRoot();
	}

	/**
	 * The path is changed before the lookup, because findPictureDir reads it back from pathState.
	 * The key is then taken from the found album, so later picture loads use the parent's key.
	 */
	private void openParentDirectory() throws Exception {
		// get parent

		String newPath = FileUtils.getParentPath(this.pathState.getPath());

		this.pathState.setPath(newPath);

		VPictureDir dir = this.repository.findPictureDir(this.pathState.getPath());

		this.pathState.setPkKey(dir.getPk_key());

		this.scheduleLoad();
	}

	/**
	 * Applies pathState's default path and rebuilds the album list with a new adapter and drag
	 * helper.
	 */
	private void resetDirectoryView() {
		try {
			this.pathState.useDefaultPath();
			setupDirectoryList();
		} catch (Exception e) {
			ErrorNotifier.rethrowOnMainThread(e);
		}
	}

	/**
	 * The album list is rebuilt first; setupGridView then ends in scheduleLoad, either at once or
	 * after the first layout.
	 */
	private void reloadContent() {
		resetDirectoryView();
		setupGridView();
	}

	/**
	 * The selection is cleared before leaving, so no album or picture stays marked in the parent.
	 */
	private void goToParent() {
		try {
			this.clearSelection();

			this.openParentDirectory();
		} catch (Exception ex) {
			ErrorNotifier.rethrowOnMainThread(ex);
		}
	}

	/**
	 * Saved state takes priority. Arguments are read only on a fresh creation, where they name the
	 * album to open.
	 */
	private void initArguments(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			this.restoreState(savedInstanceState);
		} else {
			Bundle arguments = getArguments();
			if (arguments != null) {
				this.pathState.setPath(arguments.getString("PATH"));
				this.pathState.setPkKey(arguments.getString("PICTURE_DIR_KEY"));
			}
		}
	}

	/**
	 * The order is required. The repository comes before pathState, which takes it. cameraHelper
	 * and pathState must exist before initArguments, because readState writes to both. Only after
	 * that does loadPathState start loading.
	 */
	private void setupViews(Bundle savedInstanceState) {
		getAddMenuButton().setOnClickListener(this);
		getSettingsMenuButton().setOnClickListener(this);
		getDeleteButton().setOnClickListener(this);
		getShareButton().setOnClickListener(this);
		getCancelButton().setOnClickListener(this);
		getMoveButton().setOnClickListener(this);

		this.initRepository();
		this.initAppSettings();

		this.cameraHelper = new CameraImageSaver(activity);
		this.pathState = new PictureDirManager(activity, repository);

		initArguments(savedInstanceState);
		loadPathState();
	}

	/**
	 * Select-all and deselect-all are offered only when the grid adapter holds pictures.
	 */
	private void updateSelectionMenu(Menu menu) {
		if (this.pictureAdapter != null && this.pictureAdapter.getPictureCount() != 0) {
			setMenuItemVisible(menu, R.id.select_all_pictures, true);
			setMenuItemVisible(menu, R.id.un_select_all_pictures, true);
		} else {
			setMenuItemVisible(menu, R.id.select_all_pictures, false);
			setMenuItemVisible(menu, R.id.un_select_all_pictures, false);
		}
	}

	private void updateSortMenu(Menu menu) {
		// Sorting is hidden while albums are marked, or when there is at most one album to order.
		if (this.dirAdapter.getRemovedKeys().size() > 0 || dirAdapter.getItemCount() <= 1) {
			// hide options
			setMenuItemVisible(menu, R.id.sort_picture_dirs_in_ascending_order, false);
			setMenuItemVisible(menu, R.id.sort_picture_dirs_in_descending_order, false);
		} else {

			setMenuItemVisible(menu, R.id.sort_picture_dirs_in_ascending_order, true);
			setMenuItemVisible(menu, R.id.sort_picture_dirs_in_descending_order, true);

		}
	}

	/**
	 * Every id passed here must be in the inflated settings menu, since findItem is used without a
	 * null check.
	 */
	private void setMenuItemVisible(Menu menu, int menuId, boolean isVisible) {
		MenuItem currentMenuItem = menu.findItem(menuId);
		currentMenuItem.setVisible(isVisible);
	}

	/**
	 * rootView must be assigned before setupViews, because every view getter looks it up. Storage
	 * permissions are requested first, under request codes 0 and 1.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		this.rootView = inflater.inflate(R.layout.fragment_handle_content, container, false);

		this.requestStoragePermissions();
		this.setupViews(savedInstanceState);

		return rootView;
	}

	/**
	 * Matches by identity against views looked up in rootView on each click.
	 */
	@Override
	public void onClick(View v) {

		if (v == rootView.findViewById(R.id.btnAddMenu)) {
			showAddMenu(v);
		} else if (v == rootView.findViewById(R.id.btnSettingsMenu)) {
			showSettingsMenu(v);
		} else if (v == rootView.findViewById(R.id.tvDelete)) {
			deleteSelected();
		} else if (v == rootView.findViewById(R.id.imgBtnShare)) {
			sharePictures();
		} else if (v == rootView.findViewById(R.id.tvCancel)) {
			this.cancelSelection();
		} else if (v == rootView.findViewById(R.id.tvMove)) {
			checkSelectionAndMove();
		}

	}

	/**
	 * Sort and select items are shown or hidden each time the menu opens, based on the current
	 * selection and counts.
	 */
	private void showSettingsMenu(View v) {
		PopupMenu popup = new PopupMenu(activity, v);
		popup.setOnMenuItemClickListener(this);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.menu_handle_content_fragment_settings, popup.getMenu());

		Menu menu = popup.getMenu();
		this.updateSortMenu(menu);
		updateSelectionMenu(menu);
		popup.show();
	}

	/**
	 * Items are built in code in one group, ordered 1 to 7, and all lead to onMenuItemClick.
	 */
	private void showAddMenu(View v) {
		PopupMenu popup = new PopupMenu(activity, v);

		popup.getMenu().add(1, R.id.add_picture_dir, 1, R.string.add_picture_dir);
		popup.getMenu().add(1, R.id.add_picture_from_complete_listing, 2,
				R.string.add_picture_from_complete_listing);
		popup.getMenu().add(1, R.id.add_picture_from_partial_listing, 3,
				R.string.add_picture_from_partial_listing);
		popup.getMenu().add(1, R.id.add_picture_from_captured_photo_with_camera, 4,
				R.string.add_picture_from_camera);
		popup.getMenu().add(1, R.id.add_picture_from_captured_photo_with_camera_and_crop, 5,
				R.string.add_picture_from_camera_and_crop);
		popup.getMenu().add(1, R.id.add_picture_from_gallery, 6, R.string.add_picture_from_gallery);
		popup.getMenu().add(1, R.id.add_picture_from_gallery_and_crop, 7,
				R.string.add_picture_from_gallery_and_crop);
		popup.setOnMenuItemClickListener(this);
		popup.show();
	}

	/**
	 * Shared by both popups. Ids not listed return false.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.add_picture_dir:
			showAddDirDialog();
			return true;
		case R.id.sort_picture_dirs_in_ascending_order:
			sortDirsAscending();
			return true;
		case R.id.sort_picture_dirs_in_descending_order:
			sortDirsDescending();
			return true;
		case R.id.export_content_as_webpage:
			exportContentAsWebpage();
			return true;
		case R.id.export_notes:
			exportNotes();
			return true;
		case R.id.backup_content:
			backupPictures();
			return true;
		case R.id.import_notes:
			importNotes();
			return true;
		case R.id.share:
			this.sharePictures();
			return true;
		case R.id.add_picture_from_gallery:
			pickFromGallery();
			return true;
		case R.id.add_picture_from_gallery_and_crop:
			pickFromGalleryWithCrop();
			return true;
		case R.id.add_picture_from_partial_listing:
			loadPartialListing();
			return true;
		case R.id.add_picture_from_complete_listing:
			openPictureList(0);
			return true;
		case R.id.add_picture_from_captured_photo_with_camera:
			captureImage();
			return true;
		case R.id.add_picture_from_captured_photo_with_camera_and_crop:
			captureImageWithCrop();
			return true;
		case R.id.select_all_pictures:
			selectAllPictures();
			return true;
		case R.id.un_select_all_pictures:
			unselectAllPictures();
			return true;
		case R.id.other_apps:
			this.openMarketPublisher();
			return true;
		default:
			return false;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The settings item is consumed without any action.
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * The album is looked up by the current path and opened in a picture page. A limit of 0 is
	 * used for the complete listing and 50 for the partial one.
	 */
	protected void openPictureList(int pictureLimit) {
		try {
			VPictureDir dir = this.repository.findPictureDir(this.pathState.getPath());

			Bundle arguments = new Bundle();

			arguments.putString("PATH", dir.getPath());
			arguments.putInt("NUMBER_OF_PICTURES_TO_RETRIEVE", pictureLimit);
			arguments.putString("PICTURE_DIR_KEY", dir.getPk_key());

			PicturesPageFragment fragment = new PicturesPageFragment();
			fragment.setArguments(arguments);
			this.showFragment(fragment);
		} catch (Exception ex) {
			ErrorNotifier.rethrowOnMainThread(ex);
		}
	}

	private List<VPicture> loadPictures() throws Exception {
		return this.repository.getPictures(this.pathState.getPkKey());
	}

	private List<VPictureDir> loadDirectories() throws Exception {
		return this.repository.getPictureDirs(this.pathState.getPath());
	}

	/**
	 * Called after RotatingPictureAdder finishes, to reload the grid.
	 */
	@Override
	public void onFinish() {
		this.scheduleLoad();
	}

	@Override
	public void onResume() {
		super.onResume();
		
	}

	@Override
	public void loadInBackground() {
		this.loadData();
	}

	@Override
	public void onLoaded() {
		this.refreshViews();
	}

	@Override
	public void onRename() {
		this.showChangeDirDialog();
	}

	@Override
	public LayoutInflater getInflater() {
		return this.activity.getLayoutInflater();
	}

	@Override
	public void onSelectionStarted() {
		this.showSelectionButtons();
	}

	/**
	 * Opens the selected album in a new instance of this fragment. The absolute path becomes its
	 * PATH argument and the album's key becomes its PICTURE_DIR_KEY.
	 */
	@Override
	public void onOpen() {

		VPictureDir dir = this.dirAdapter.getSelectedDir();
		
		String path = dir.getPath();
		Bundle arguments = new Bundle();

		arguments.putString("PATH", new File(path).getAbsolutePath());

		arguments.putString("PICTURE_DIR_KEY", dir.getPk_key());

		HandleContentFragment fragment = new HandleContentFragment();
		fragment.setArguments(arguments);
		this.showFragment(fragment);

	}

	/**
	 * Only the back key is handled; other keys do nothing.
	 */
	public void onKeyDown(int keyCode) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.handleBackKey();
		}
	}

	/**
	 * Below the root, back goes up one album; at the root it is passed to the base class.
	 */
	private void handleBackKey() {
		try {
			if (this.hasParent()) {
				this.goToParent();
			} else {
				handleBack();
			}
		} catch (Exception ex) {
			ErrorNotifier.rethrowOnMainThread(ex);
		}
	}

	/**
	 * Saved state is applied here as well as in onCreateView. Both read the same keys, so the
	 * fields end up with the same values.
	 */
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {

		if (savedInstanceState != null)
			restoreState(savedInstanceState);

		super.onViewStateRestored(savedInstanceState);
	}
	
}
