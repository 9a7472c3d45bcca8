/*
 * Picker page that shows pictures from the directory chosen in SettingsStore in a five-column grid
 * and lets the user select some and add them to the current picture dir. onCreateView locks
 * portrait, requests storage permissions, wires clicks and reads arguments. Then, when root, it
 * binds the default picture dir record and waits for the grid's first layout to size square cells
 * and start a PictureLoader. The loader lists files newest first, keeps decodable images and may
 * cap their count. It reloads only when the modification-time fingerprint changed, and onDone
 * waits for decode threads and shows the list. Cancel, back and finish return to
 * HandleContentFragment with the current path and dir key.
 */
package app.picker;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.nerenaapps.picno.R;

import app.dialog.album.ChooseAlbumFragment;
import app.dialog.album.SetPictureDirFragment;
import app.export.FileUtils;
import app.export.PictureAdder;
import app.export.callback.OnFinishListener;
import app.export.callback.PictureView;
import app.image.model.ImageHolder;
import app.media.util.HashUtil;
import app.error.ErrorNotifier;
import app.permission.PermissionHelper;
import app.repository.RepositoryFactory;
import app.settings.SettingsStore;
import app.task.LoadPictureTask;
import app.ui.picker.PictureGalleryAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import nerenaapps.com.pictexter.sl.dto.VPictureDir;

public class PicturesPageFragment extends PickerFragmentBase implements PictureView,
        OnFinishListener, PopupMenu.OnMenuItemClickListener {

	private GridView findGrid() {
		return rootView.findViewById(R.id.gvPictures);
	}

	private ImageButton findSettingsButton() {
		return rootView.findViewById(R.id.btnSettingsMenu);

	}

	private TextView findCancelButton() {
		return rootView.findViewById(R.id.tvCancel);
	}

	private TextView findDirectoryLink() {
		return rootView.findViewById(R.id.tvChangeDirectoryAndListAllPicturesInIt);
	}

	private TextView findChooseButton() {
		return rootView.findViewById(R.id.btnChoose);
	}

	/**
	 * Zero means no cap; a missing argument or extra reads as zero.
	 */
	private int numberOfPicturesToRetrieve;

	/**
	 * Created empty on first layout and given the loaded list each time showPictures runs.
	 */
	private PictureGalleryAdapter pictureAdapter;

	private PictureAdder pictureAdder;
	private int cellWidth;
	private int cellHeight;
	private String pictureDirKey;
	private final int columns = 5;
	private String currentPath;
	private List<ImageHolder> pictures;
	/**
	 * Hash of the fingerprint from the last load that found a change; an equal hash skips
	 * reloading.
	 */
	private String lastHash = "";

	/**
	 * Puts the path and dir key under the same keys readArguments reads, so a page built from this
	 * bundle starts on the same dir.
	 */
	private void openDirectoryFragment() {
		Bundle bundle = new Bundle();
		bundle.putString("PATH", currentPath);
		bundle.putString("PICTURE_DIR_KEY", pictureDirKey);
		HandleContentFragment dirFragment = new HandleContentFragment();
		dirFragment.setArguments(bundle);
		super.showFragment(dirFragment);
	}

	private void selectAll() {
		pictureAdapter.selectAll();
		showChooseButtons();
	}

	private void cancelPicking() {
		openDirectoryFragment();
	}

	private void deselectAll() {
		pictureAdapter.clearSelection();
		showChooseButtons();
	}

	/**
	 * An empty selection only shows a toast, and no adder is created.
	 */
	private void chooseSelected() {
		if (pictureAdapter.getSelectedPictures().size() == 0) {
			ErrorNotifier.logAndToast(R.string.you_must_choose_at_least_one_picture, null);
		} else {
			addSelected();
		}
	}

	/**
	 * The adder gets this fragment as its controller and the grid cell size, and receives the
	 * selected pictures as plain files.
	 */
	private void addSelected() {
		PictureAdder adder = new PictureAdder(activity, repository);
		adder.setController(this);
		adder.setPictureDirKey(pictureDirKey);
		adder.setSize(cellWidth, cellHeight);
		/* Start the processing. */
		adder.addFiles(toFiles(pictureAdapter.getSelectedPictures()));
	}

	private ArrayList<File> toFiles(ArrayList<ImageHolder> selectedPictures) {
		ArrayList<File> files = new ArrayList<File>();
		for (ImageHolder p : selectedPictures) {
			files.add(p.getFile());
		}
		return files;
	}

	private void createAdapter() {
		pictures = new ArrayList<ImageHolder>();
		// The cast holds because pictures was just created as an ArrayList.
		pictureAdapter = new PictureGalleryAdapter(activity, (ArrayList<ImageHolder>) pictures, this);
		pictureAdapter.setItemSize(cellWidth, cellHeight);
		pictureAdapter.notifyDataSetChanged();
	}

	private void showPictures() {
		pictureAdapter.setPictures((ArrayList<ImageHolder>) pictures);
		findGrid().setAdapter(pictureAdapter);
		pictureAdapter.notifyDataSetChanged();
	}

	private void loadPictures() {
		pictureAdder = new PictureAdder(activity, repository);
		findGrid().setNumColumns(columns);

		// Grid width is zero before layout, so sizing waits for the first global layout. The
		// listener removes itself so it runs once; a width of 1080 gives 216 by 216 cells.
		findGrid().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			public void onGlobalLayout() {
				int width = findGrid().getWidth();

				// The removal method was renamed in API 16; older devices use the old name.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					findGrid().getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					findGrid().getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
				cellWidth = width / columns;
				cellHeight = cellWidth;
				// On first layout the adapter is missing, so this only builds it; the grid
				// receives it in showPictures once loading finishes.
				refreshGrid();
				new PictureLoader(numberOfPicturesToRetrieve).start();
			}
		});
	}

	private void requestStoragePermissions() {
		// READ_EXTERNAL_STORAGE exists from API 16, hence the guard; the request codes are 0 and
		// 1.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			PermissionHelper.requestPermission(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE, 0);
		}
		PermissionHelper.requestPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);
	}

	private void readArguments(Bundle savedInstanceState) {
		// Arguments are read only on a fresh creation; with setRetainInstance the fields keep
		// their values across configuration changes.
		if (savedInstanceState == null) {
			Bundle arguments = getArguments();
			if (arguments != null) {
				currentPath = arguments.getString("PATH");
				pictureDirKey = arguments.getString("PICTURE_DIR_KEY");
				numberOfPicturesToRetrieve = arguments.getInt("NUMBER_OF_PICTURES_TO_RETRIEVE");
			}
		}
	}

	private void startScan() {
		loadPictures();
	}

	private void setupViews(Bundle savedInstanceState) {
		findDirectoryLink().setOnClickListener(this);
		findSettingsButton().setOnClickListener(this);
		findChooseButton().setOnClickListener(this);
		findCancelButton().setOnClickListener(this);

		setRetainInstance(true);
		initRepository();
		readArguments(savedInstanceState);
		initDirectory();
	}

	private void initDirectory() {
		try {
			if (isRoot()) {
				resolveDirectory();
			}
			/* Look for pictures. */
			startScan();
		} catch (Exception e) {
			ErrorNotifier.rethrowOnMainThread(e);
		}
	}

	private boolean isRoot() {
		if (pictureDirKey == null) {
			return true;
		}
		// Paths are compared as absolute and lowercase, so differing letter case still counts as
		// the root dir.
		boolean currentDirSelected = new File(currentPath).getAbsolutePath().toLowerCase()
		        .equals(FileUtils.getPicturesDir(activity).toLowerCase());
		return currentDirSelected;
	}

	private void showAlbumChooser() {
		FragmentManager fm = getFragmentManager();
		ChooseAlbumFragment chooseAlbumFragment = new ChooseAlbumFragment();
		/* The result comes back through onActivityResult with request code 6. */
		chooseAlbumFragment.setTargetFragment(this, 6);
		chooseAlbumFragment.show(fm, "fragment_choose_album_dialog");
	}

	private void refreshGrid() {
		if (adapterMissing()) {
			createAdapter();
		} else {
			showPictures();
		}
	}

	/**
	 * Finds the record for the default pictures dir, or saves a new one with order index 1. Either
	 * way it copies the key and path here, so isRoot stays true afterwards.
	 */
	private void resolveDirectory() throws Exception {
		/* First search for a valid PictureDir. */
		VPictureDir dir = repository.findPictureDir(FileUtils.getPicturesDir(activity));
		if (dir == null) {
			/* If one is not found create a new one with the default path. */
			dir = new VPictureDir();
			dir.setPath(FileUtils.getPicturesDir(activity));
			dir.setOrderIndex(1);
			dir = repository.savePictureDir(dir);
			pictureDirKey = dir.getPk_key();
			currentPath = dir.getPath();
		} else {
			pictureDirKey = dir.getPk_key();
			currentPath = dir.getPath();
		}
	}

	private void applyPictureCount(Intent data) {
		try {
			// The chooser's count replaces the current one and starts a fresh load; a missing
			// extra means no cap.
			numberOfPicturesToRetrieve = data.getIntExtra("NUMBER_OF_PICTURES_TO_RETRIEVE", 0);
			new PictureLoader(numberOfPicturesToRetrieve).start();
		} catch (Exception e) {
			ErrorNotifier.rethrowOnMainThread(e);
		}
	}

	private boolean adapterMissing() {
		return pictureAdapter == null;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 6)
			applyPictureCount(data);
	}

	private void showChooseButtons() {
		findChooseButton().setVisibility(View.VISIBLE);
		findCancelButton().setVisibility(View.VISIBLE);
	}

	public void onClick(View v) {
		// Each click is matched by comparing the view with the one found by id, and unmatched
		// views fall through to the base handler.
		if (v == rootView.findViewById(R.id.btnChoose)) {
			chooseSelected();
		} else if (v == rootView.findViewById(R.id.tvChangeDirectoryAndListAllPicturesInIt)) {
			showAlbumChooser();
		} else if (v == rootView.findViewById(R.id.btnSettingsMenu)) {
			showSettingsMenu(v);
		} else if (v == rootView.findViewById(R.id.tvCancel)) {
			cancelPicking();
		} else {
			super.onClick(v);
		}
	}

	private void showAddDialog() {
		Bundle bundle = new Bundle();
		bundle.putString("PATH", this.currentPath);

		FragmentManager fm = getFragmentManager();
		SetPictureDirFragment dirFragment = new SetPictureDirFragment();
		dirFragment.setArguments(bundle);
		// The add-dir dialog targets this fragment with request code 5.
		dirFragment.setTargetFragment(this, 5);
		dirFragment.show(fm, "fragment_add_exercise_dialog");
	}

	private void showSettingsMenu(View view) {
		/* Show the Popup menu. */
		PopupMenu popup = new PopupMenu(activity, view);
		popup.setOnMenuItemClickListener(this);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.menu_choose_gallery_pictures_fragment_settings, popup.getMenu());
		popup.show();
	}

	public void onKeyDown(int keyCode) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			/* Refresh the directory fragment. */
			openDirectoryFragment();
		}
	}

	public LayoutInflater getInflater() {
		return activity.getLayoutInflater();
	}

	public void onSelectionStarted() {
		showChooseButtons();
	}

	public void openFragment(PickerFragmentBase fragment) {
		super.showFragment(fragment);
	}

	public void onFinish() {
		openDirectoryFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		rootView = inflater.inflate(R.layout.fragment_choose_gallery_pictures, container, false);
		requestStoragePermissions();
		setupViews(savedInstanceState);
		return rootView;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public boolean onMenuItemClick(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case R.id.select_all_pictures:
			selectAll();
			return true;
		case R.id.un_select_all_pictures:
			deselectAll();
			return true;
		case R.id.add_picture_dir:
			showAddDialog();
			return true;
		default:
			return false;
		}
	}

	@Override
	public void loadInBackground() {
	}

	@Override
	public void onLoaded() {
	}

	@Override
	public boolean showsProgress() {
		// Returning false keeps the base loading dialog hidden; pictures load through
		// PictureLoader, not the base load hooks.
		return false;
	}

	protected void initRepository() {
		repository = RepositoryFactory.createPictureRepository();
	}

	private void sortByDate(File[] files) {
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File f1, File f2) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					// f2 comes before f1, so the newest is first: times 200 and 100 sort as 200,
					// 100. Long.compare needs API 19, hence the boxed compare below that.
					return Long.compare(f2.lastModified(), f1.lastModified());
				} else {
					return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
				}
			}
		});
	}

	private class PictureLoader extends LoadPictureTask {

		private List<Thread> workers = null;

		@Override
		public Context getContext() {
			return activity;
		}

		@Override
		public void doWork(LoadPictureWorker worker) {
			try {
				// A new list object each run, so the adapter keeps its old list until showPictures
				// hands it this one.
				pictures = new ArrayList<ImageHolder>();
				workers = new ArrayList<Thread>();

				// The directory comes from SettingsStore, not from currentPath.
				File[] files = FileUtils.listImageFiles(new File(SettingsStore.getChosenDirectory()));

				if (files == null) {
					return;
				}
				/* Sort the files by date */
				sortByDate(files);
				/* Filter image files. */
				files = filterImages(files);
				if (!isUnlimited()) {
					/*
					 * Limit the picture count if unlimited is not requested.
					 */
					files = limitFiles(files);
				}
				// An unchanged fingerprint skips loading, so pictures stays empty and onDone
				// neither updates the grid nor toasts.
				hasNewPictures = hashChanged(files);
				if (hasNewPictures) {
					startLoading(worker, files);
				}
			} catch (Exception e) {
				ErrorNotifier.rethrowOnMainThread(e);
			}
		}

		private boolean hasNewPictures;

		/**
		 * Joins the files' modification times in their sorted order: times 1700 and 1650 give
		 * "17001650". A change in count, order or any time changes the result.
		 */
		private String computeFingerprint(File[] files) {
			StringBuilder fingerprint = new StringBuilder();
			for (File file : files) {
				fingerprint.append(Long.toString(file.lastModified()));
			}
			return fingerprint.toString();
		}

		/**
		 * Every file is decoded for bounds, so this step costs one header read per file.
		 */
		private File[] filterImages(File[] files) {
			if (files.length == 0) {
				return files;
			}
			List<File> fileList = new ArrayList<File>();
			for (File file : files) {
				if (isValidImage(file)) {
					fileList.add(file);
				}
			}
			files = new File[fileList.size()];
			fileList.toArray(files);
			return files;
		}

		private void startLoading(LoadPictureWorker worker, File[] files) {

			pictureAdder.setSize(cellWidth, cellHeight);
			/* Start the processing. */
			pictureAdder.startProcessing(worker, workers, files, pictures);
		}

		private boolean hashChanged(File[] files) {
			String hash = HashUtil.hash(computeFingerprint(files));
			boolean same = lastHash.equals(hash);
			if (!same) {
				lastHash = hash;
			}
			return !same;
		}

		/**
		 * The cap applies only above 50 files. With 80 files and a count of 20, the newest 20
		 * stay; with 40 files, all 40 stay whatever the count.
		 */
		private File[] limitFiles(File[] files) {
			if (files.length > 50) {
				List<File> fileList = Arrays.asList(files).subList(0, Math.min(numberOfPicturesToRetrieve, files.length));
				files = new File[fileList.size()];
				fileList.toArray(files);
			}
			return files;
		}

		/**
		 * Waits for each decode thread so pictures is complete before it is shown; an interrupted
		 * join is logged and the next thread is still joined.
		 */
		private void joinWorkers() {
			if (workers != null) {
				for (int i = 0; i < workers.size(); i++) {
					try {
						workers.get(i).join();
					} catch (InterruptedException e) {
						Log.e("ERROR", Log.getStackTraceString(e));
					}
				}
			}
		}

		public void onDone() {
			joinWorkers();
			if (pictures.size() > 0) {
				showPictures();
			} else {
				// The no-pictures toast appears only when the file list changed yet nothing
				// loaded.
				if(hasNewPictures){
				ErrorNotifier.logAndToast(R.string.no_pictures, null);
				}
			}
		}

		private boolean isUnlimited() {
			return numberOfPicturesToRetrieve == 0;
		}

		public PictureLoader(int numberOfPicturesToRetrieve) {
			// Writes the outer field, so the count passed in stays in effect for later loads.
			PicturesPageFragment.this.numberOfPicturesToRetrieve = numberOfPicturesToRetrieve;
		}

		public boolean isValidImage(File file) {
			if (file == null || !file.exists()) {
				return false;
			}
			BitmapFactory.Options dimensions = new BitmapFactory.Options();
			// Only the header is read, and BitmapFactory reports -1 for the width and height of a
			// file it cannot decode, which is what rejects non-images.
			dimensions.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), dimensions);
			return !(dimensions.outWidth == -1 || dimensions.outHeight == -1);
		}

	}
}
