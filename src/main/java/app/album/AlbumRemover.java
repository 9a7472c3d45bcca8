/*
 * Asks the user to confirm album removal, then deletes the marked picture dirs on a background
 * task. On "yes", a DeleteTask starts only if dirAdapter has marked keys. Its doWork deletes each
 * key through the repository and reports progress. Its onDone clears the marks and notifies the
 * selection listener. It notifies the reload listener only when no pictures are selected in the
 * optional picture adapter. On "no", the dialog closes and the cancel listener is told.
 */
package app.album;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.nerenaapps.picno.R;

import app.error.ErrorNotifier;
import app.exception.ResourceException;
import app.export.callback.OnCancelListener;
import app.export.callback.OnSelectionClearedListener;
import app.export.callback.OnReloadListener;
import app.repository.PictureRepository;
import app.task.DeleteAlbumTask;
import app.ui.picker.PictureDirAdapter;
import app.ui.picker.PictureSelectAdapter;

import java.util.List;

/**
 * Deletes the picture dirs whose keys dirAdapter marks as removed, after a yes/no dialog.
 * dirAdapter and the three listeners are used without null checks, so set them before showing the
 * dialog; only pictureAdapter may stay null.
 */
public class AlbumRemover {

	private PictureDirAdapter dirAdapter;
	private final Activity activity;
	private OnSelectionClearedListener selectionListener;
	private OnReloadListener reloadListener;
	private final PictureRepository repository;
	private PictureSelectAdapter pictureAdapter;
	private OnCancelListener cancelListener;

	/**
	 * Runs on the task's worker. With three keys it reports 1/3, 2/3 and 3/3, each before that
	 * key's delete. A ResourceException stops the loop at the failing key, and deletes already
	 * done stay done.
	 */
	private void deleteAlbums(DeleteAlbumTask.DeleteAlbumWorker worker) {
		try {
			List<String> keys = dirAdapter.getRemovedKeys();
			for (int i = 0; i < keys.size(); i++) {
				worker.reportProgress(i + 1, keys.size());
				repository.deletePictureDir(keys.get(i));
			}
		} catch (ResourceException e) {
			// Resource failures are shown to the user as a toast with their message id instead of
			// being rethrown.
			ErrorNotifier.logAndToast(e.getMessageId(), e);

		} catch (Exception e) {

			// Any other failure is handed to the main thread to be rethrown there.
			ErrorNotifier.rethrowOnMainThread(e);
		}
	}

	private boolean hasRemovedAlbums() {
		return dirAdapter.getRemovedKeys().size() > 0;
	}

	private boolean hasSelectedPictures() {
		return pictureAdapter != null && pictureAdapter.getSelectedPictures().size() > 0;
	}

	public void setCancelListener(OnCancelListener listener) {
		this.cancelListener = listener;
	}

	public AlbumRemover(Activity activity, PictureRepository repository) {
		this.activity = activity;
		this.repository = repository;
	}

	/**
	 * An inner class, so the task reads the remover's adapters, listeners and repository directly.
	 */
	private class DeleteTask extends DeleteAlbumTask {

		@Override
		public Context getContext() {
			return activity;
		}

		@Override
		public void doWork(DeleteAlbumWorker worker) {
			AlbumRemover.this.deleteAlbums(worker);
		}

		public DeleteTask() {

		}

		@Override
		public void onDone() {
			// Clearing the marks after deleting keeps a later "yes" from deleting the same keys
			// again.
			dirAdapter.clearRemovedKeys();
			selectionListener.onSelectionCleared();
			// With no picture adapter set or nothing selected in it, the reload listener is notified.
			if (!hasSelectedPictures()) {
				reloadListener.onReload();
			}
		}

	}

	public void setSelectionListener(OnSelectionClearedListener selectionListener) {
		this.selectionListener = selectionListener;
	}

	public void setReloadListener(OnReloadListener listener) {
		this.reloadListener = listener;
	}

	public void setPictureAdapter(PictureSelectAdapter pictureAdapter) {
		this.pictureAdapter = pictureAdapter;
	}

	public void setDirAdapter(PictureDirAdapter dirAdapter) {
		this.dirAdapter = dirAdapter;
	}

	public void showConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.confirm_removal);
		builder.setMessage(R.string.do_you_really_want_to_remove_the_album);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// With no marked keys, "yes" starts no task, and the AlertDialog button still
				// closes the dialog.
				boolean hasRemovedAlbums = hasRemovedAlbums();
				if (hasRemovedAlbums) {
					DeleteTask task = new DeleteTask();
					task.start();
				}

			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				cancelListener.onCancel();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();

	}
}
