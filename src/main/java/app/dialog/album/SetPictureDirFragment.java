/*
 * Adds a new picture directory or renames an existing one, depending on the target request code: 5
 * means add, and any other code means rename. The PATH argument is the parent folder for a new
 * directory, and PICTURE_DIR_KEY names the record to rename. bindViews creates the repository,
 * reads the arguments, fills the name field and sets the label. Save checks the path length
 * through the repository, saves, sends RESULT_OK to the target fragment and dismisses; a path that
 * is too long is toasted and the dialog stays open. The dialog cannot be cancelled.
 */
package app.dialog.album;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.nerenaapps.picno.R;

import app.settings.StringResources;
import app.repository.PictureRepository;
import app.repository.RepositoryFactory;
import app.error.ErrorNotifier;
import app.exception.ResourceException;

import java.io.File;

import nerenaapps.com.pictexter.sl.dto.VPictureDir;

public class SetPictureDirFragment extends DialogFragment implements View.OnClickListener
{
    // -------------------------------------
    // Fields
    // -------------------------------------
    private View view;
    /**
     * The parent folder of a new directory, used only in add mode.
     */
    private String path;
    /**
     * The key of the record to rename, used only in rename mode.
     */
    private String pictureDirKey;
    private PictureRepository repository;

    // -------------------------------------
    // Private Methods
    // -------------------------------------
    private void saveNewDirectory() throws Exception
    {
        // Surrounding spaces are removed, so "  Trips " becomes "Trips".
        String name = getNameField().getText().toString().trim();
        // This File is used only for the length check.
        File newDir = new File(path, name);
        // A path that is too long is reported, and nothing is saved.
        if (!repository.isPathShortEnough(newDir))
        {
            ErrorNotifier.logAndToast(R.string.directory_will_not_be_added_because_path_will_be_too_long, null);
        }
        else
        {
            VPictureDir dir = new VPictureDir();
            // Example: path "/sd/Pictures" and name "Trips" give "/sd/Pictures/Trips".
            dir.setPath(new File(path, name).getAbsolutePath());
            // Every directory added here gets order index 1.
            dir.setOrderIndex(1);
            repository.savePictureDir(dir);
            finishWithResult();
        }
    }

    private void updateDirectory() throws Exception
    {
        // Surrounding spaces are removed before the length check and before saving.
        String name = getNameField().getText().toString().trim();
        // When the new name makes a path too long, the directory record is left unchanged and the
        // dialog stays open.
        if (!repository.fitsNewName(pictureDirKey, name))
        {
            ErrorNotifier.logAndToast(R.string.directory_will_not_be_changed_because_path_will_be_too_long, null);
        }
        else
        {
            // The record is read again after the check and then saved under the new name.
            VPictureDir dir = repository.getPictureDir(pictureDirKey);
            repository.savePictureDirNamed(dir, name);
            finishWithResult();
        }
    }

    private EditText getNameField()
    {
        return view.findViewById(R.id.txtPictureDirectoryName);
    }

    private ImageButton getSaveButton()
    {
        return view.findViewById(R.id.btnSavePictureDirectory);
    }

    private TextView getActionLabel()
    {
        return view.findViewById(R.id.lblPictureDirectoryAction);
    }

    private void finishWithResult()
    {
        Intent data = new Intent();
        // The result intent carries no extras; the target only learns that the save succeeded.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
        getDialog().dismiss();
    }

    private void bindViews()
    {
        getSaveButton().setOnClickListener(this);
        initRepository();
        // This must run after initRepository, because populateName reads the directory through the
        // repository.
        readArguments();
    }

    private void initRepository()
    {
        // A new repository is created for each view, whatever was set before.
        repository = RepositoryFactory.createPictureRepository();
    }

    private void populateName()
    {
        try
        {
            // Add mode starts with an empty name. Rename mode shows the last segment of the stored
            // path, so "/sd/Pictures/Trips" shows "Trips".
            if (getTargetRequestCode() == 5)
            {
                getNameField().setText("");
            }
            else
            {
                VPictureDir dir = repository.getPictureDir(pictureDirKey);
                getNameField().setText(new File(dir.getPath()).getName());
            }
        }
        catch (Exception ex)
        {
            ErrorNotifier.rethrowOnMainThread(ex);
        }
    }

    private void onSaveClicked()
    {
        try
        {
            // The same request-code test as populateName picks between add and rename.
            if (getTargetRequestCode() == 5)
            {
                saveNewDirectory();
            }
            else
            {
                updateDirectory();
            }
        }
        catch (ResourceException e)
        {
            // A ResourceException is toasted with its own message id, and the dialog stays open.
            ErrorNotifier.logAndToast(e.getMessageId(), e);
        }
        catch (Exception ex)
        {
            ErrorNotifier.rethrowOnMainThread(ex);
            // The toast is posted to the UI thread after rethrowOnMainThread.
            showToast(R.string.unexpected_error_occurred);
        }
    }

    private void setActionLabel()
    {
        if (getTargetRequestCode() == 5)
        {
            getActionLabel().setText(StringResources.getString(R.string.add_picture_dir));
        }
        else
        {
            getActionLabel().setText(StringResources.getString(R.string.change_picture_dir));
        }
    }

    private void readArguments()
    {
        Bundle bundle = getArguments();
        // Without arguments, path and pictureDirKey stay null.
        if (bundle != null)
        {
            path = bundle.getString("PATH");
            pictureDirKey = bundle.getString("PICTURE_DIR_KEY");
        }
        populateName();
        // Focus moves to the name field so that typing can start at once.
        getNameField().requestFocus();
        setActionLabel();
    }

    private void showToast(final int msgId)
    {
        getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                Toast.makeText(getActivity(), StringResources.getString(msgId), Toast.LENGTH_LONG).show();
            }
        });
    }

    // Method overrides
    // -------------------------------------

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        if (getDialog().getWindow() == null)
        {
            throw new RuntimeException("getWindow() is null");
        }
        else
        {
            // The keyboard is asked to show when the dialog's window appears.
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view == this.view.findViewById(R.id.btnSavePictureDirectory))
        {
            onSaveClicked();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.dialog_set_picture_dir, container);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With both cancel paths off, the back key and touches outside do not close the dialog;
        // only a successful save does.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        bindViews();
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings)
        {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
