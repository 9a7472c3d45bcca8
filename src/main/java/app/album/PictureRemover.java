/*
 * Deletes the pictures selected in a PictureSelectAdapter after the user confirms in a yes/no
 * dialog. A yes starts a RemoveTask only when something is selected. The task's doWork deletes the
 * pictures one by one and reports progress, and its onDone clears the selection and calls the
 * selection and reload listeners. setPictureAdapter, setSelectionListener and setReloadListener
 * must be called before a removal can run.
 */
package app.album;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.nerenaapps.picno.R;

import app.export.callback.OnCancelListener;
import app.export.callback.OnSelectionClearedListener;
import app.export.callback.OnReloadListener;
import app.task.DeletePictureTask;
import app.repository.PictureRepository;
import app.ui.picker.PictureSelectAdapter;
import app.error.ErrorNotifier;
import app.exception.ResourceException;

import java.util.ArrayList;

import nerenaapps.com.pictexter.sl.dto.VPicture;

public class PictureRemover
{
    // -------------------------------------------------
    // Ctors
    // -------------------------------------------------
    public PictureRemover(Activity activity, PictureRepository repository)
    {
        this.activity = activity;
        this.repository = repository;
    }

    // -------------------------------------------------
    // Members
    // -------------------------------------------------
    private final Activity activity;
    private final PictureRepository repository;
    /**
     * The adapter supplies the pictures to delete and is cleared once the task finishes.
     */
    private PictureSelectAdapter pictureAdapter;
    private OnSelectionClearedListener selectionListener;
    private OnReloadListener reloadListener;
    private OnCancelListener cancelListener;

    // -------------------------------------------------
    // Private methods
    // -------------------------------------------------
    private void removeSelected(final DeletePictureTask.DeletePictureWorker callback)
    {
        // A failure ends the loop and leaves earlier deletions in place. A ResourceException is
        // logged and toasted with R.string.nothing_to_add, and any other exception goes to
        // rethrowOnMainThread.
        try
        {
            ArrayList<VPicture> pictures = pictureAdapter.getSelectedPictures();
            for (int i = 0; i < pictures.size(); i++)
            {
                // Progress is 1-based and reported before each deletion, so 2 pictures give 1/2
                // and then 2/2.
                callback.reportProgress(i + 1, pictures.size());
                VPicture picture = pictures.get(i);
                repository.deletePicture(picture);
            }
        }
        catch (ResourceException rex)
        {
            ErrorNotifier.logAndToast(R.string.nothing_to_add, rex);
        }
        catch (Exception ex)
        {
            ErrorNotifier.rethrowOnMainThread(ex);
        }
    }

    private void removeConfirmed()
    {

        // With nothing selected, a yes does nothing.
        if (hasPictures())
        {
            final RemoveTask task = new RemoveTask();
            task.start();
        }
    }

    private boolean hasPictures()
    {

        // A missing adapter counts as having no pictures, so removal never starts before
        // setPictureAdapter is called.
        return ((pictureAdapter != null) && (pictureAdapter.getSelectedPictures().size() > 0));
    }


    // -------------------------------------------------
    // Properties
    // -------------------------------------------------

    public void setCancelListener(OnCancelListener value)
    {
        this.cancelListener = value;
    }
    public void setSelectionListener(OnSelectionClearedListener value)
    {
        this.selectionListener = value;
    }
    public void setReloadListener(OnReloadListener value)
    {
        this.reloadListener = value;
    }
    public void setPictureAdapter(PictureSelectAdapter value)
    {
        pictureAdapter = value;
    }

    // -------------------------------------------------
    // Public methods
    // -------------------------------------------------

    public void confirmRemoval()
    {
        final AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.confirm_removal);
        builder.setMessage(R.string.do_you_really_want_to_remove_the_pictures_that_you_have_selected);
        // AlertDialog closes itself when a button is pressed, so the yes handler only starts the
        // removal.
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                removeConfirmed();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // No closes the dialog and deletes nothing.
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // -------------------------------------------------
    // Inner classes
    // -------------------------------------------------
    private class RemoveTask extends DeletePictureTask
    {
        @Override
        public Context getContext()
        {
            // The task runs against the activity passed to the constructor.
            return activity;
        }

        @Override
        public void doWork(final DeletePictureWorker callback)
        {
            removeSelected(callback);
        }

        @Override
        public void onDone()
        {
            // The selection is cleared first, and selectionListener and reloadListener must both be
            // set before this runs.
            pictureAdapter.clearSelection();
            selectionListener.onSelectionCleared();
            reloadListener.onReload();
        }
    }
}
