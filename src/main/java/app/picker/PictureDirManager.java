/*
 * Holds a current picture dir path and key, and can bind them to the repository record for the
 * default pictures directory. refresh resolves only while isRoot holds. It then finds that record,
 * or saves a new one with order index 1, and copies its key and path here. The setters let callers
 * point at any other dir.
 */
package app.picker;

import android.content.Context;

import java.io.File;

import app.export.FileUtils;
import app.repository.PictureRepository;
import nerenaapps.com.pictexter.sl.dto.VPictureDir;

public class PictureDirManager {
	private final PictureRepository repository;
	private String pictureDirPath = null;
	private String pictureDirPk = null;
	private final Context context;

	private void resolvePictureDir() throws Exception {
		/* First search for a valid PictureDir. */
		VPictureDir dir = repository.findPictureDir(FileUtils.getPicturesDir(context));
		if (dir == null) {
			/*
			 * If one is not found create a new one with the default path.
			 */
			dir = new VPictureDir();
			dir.setPath(FileUtils.getPicturesDir(context));
			dir.setOrderIndex(1);
			dir = repository.savePictureDir(dir);
			pictureDirPk = dir.getPk_key();
			pictureDirPath = dir.getPath();
		} else {
			pictureDirPk = dir.getPk_key();
			pictureDirPath = dir.getPath();
		}
	}

	public PictureDirManager(Context context, PictureRepository repository) {
		this.context = context;
		this.repository = repository;
	}

	public String getPath() {
		return pictureDirPath;
	}

	public String getPkKey() {
		return pictureDirPk;
	}

	/**
	 * A null key counts as root whatever the path. Otherwise the path is root when it equals the
	 * default pictures dir, ignoring case.
	 */
	public boolean isRoot() {
		if (pictureDirPk == null) {
			return true;
		}
		boolean currentDirSelected = new File(pictureDirPath).getAbsolutePath().toLowerCase()
		        .equals(FileUtils.getPicturesDir(context).toLowerCase());
		return currentDirSelected;
	}

	public void useDefaultPath() {
		// Fills only a missing path, so a path set earlier wins; the key is left as it was.
		if (pictureDirPath == null) {
			pictureDirPath = FileUtils.getPicturesDir(context);
		}
	}

	public void setPath(String pictureDirPath) {
		this.pictureDirPath = pictureDirPath;
	}

	/**
	 * A non-root dir keeps its key and path, and only root triggers a repository lookup or save.
	 */
	public void refresh() throws Exception {
		if (isRoot()) {
			/* Resolve the picture dir path. */
			resolvePictureDir();
		}
	}

	public void setPkKey(String pictureDirPk) {
		this.pictureDirPk = pictureDirPk;
	}
}
