/*
 * Lets the user browse directories from the last chosen directory in SettingsStore and hand one
 * back to a target fragment. Tapping a row descends and the parent button climbs, and both go
 * through showDirectory, which lists subdirectories only and disables the parent button at the
 * external storage root. The two choose buttons call startListing with 0 for a full listing or 50
 * for a partial one. A directory that FileUtils.hasFiles rejects is refused with a toast.
 * Otherwise the path is saved back to SettingsStore, sent to the target fragment's
 * onActivityResult and the dialog is dismissed.
 */
package app.dialog.album;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nerenaapps.picno.R;

import app.settings.SettingsStore;
import app.settings.StringResources;
import app.media.util.FileUtils;
import app.exception.ResourceException;
import app.error.ErrorNotifier;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChooseAlbumFragment extends DialogFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener
{
    // Members
    // --------------------------------------
    private View view;
    /**
     * dirPaths holds full paths of subdirectories, and row i of the list is dirPaths.get(i).
     */
    private List<String> dirPaths;
    /**
     * The stored directory is read here when the fragment is created and again in initDirectories.
     */
    private File currentDir = new File(SettingsStore.getChosenDirectory());
    private File rootDir;

    // Private Methods
    // --------------------------------------
    private void startListing(int nrPictures)
    {
        try
        {
            // The dialog stays open when the directory is refused, so the user can move elsewhere.
            if (!FileUtils.hasFiles(currentDir))
            {
                Toast.makeText(getActivity(), StringResources.getString(R.string.no_pictures), Toast.LENGTH_LONG).show();
            }
            else
            {
                // A trailing separator is added before saving, so "/sd/DCIM" is stored as
                // "/sd/DCIM/". java.io.File drops the separator again when the path is next read.
                String dirPath = currentDir.getAbsolutePath() + "/";
                SettingsStore.setChosenDirectory(dirPath);
                Intent intent = new Intent();
                intent.putExtra("CHOSEN_DIRECTORY", dirPath);
                intent.putExtra("NUMBER_OF_PICTURES_TO_RETRIEVE", nrPictures);
                // The result goes straight to the target fragment, so the caller must have set a
                // target fragment and request code.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                getDialog().dismiss();
            }
        }
        catch (ResourceException rex)
        {
            ErrorNotifier.logAndToast(rex.getMessageId(), rex);
        }
        catch (Exception ex)
        {
            // The toast is posted to the UI thread after rethrowOnMainThread.
            ErrorNotifier.rethrowOnMainThread(ex);
            showToast(R.string.unexpected_error_occurred);
        }
    }

    private Button getFullListingButton()
    {
        return view.findViewById(R.id.btnChooseDirectoryAndDoFullListing);
    }

    private Button getPartialListingButton()
    {
        return view.findViewById(R.id.btnChooseDirectoryAndDoPartialListing);
    }

    private Button getParentButton()
    {
        return view.findViewById(R.id.btnGotoParentDir);
    }

    private ListView getDirList()
    {
        return view.findViewById(R.id.lvDirectories);
    }

    private TextView getDirText()
    {
        return view.findViewById(R.id.tvDir);
    }

    private void bindViews()
    {
        getFullListingButton().setOnClickListener(this);
        getPartialListingButton().setOnClickListener(this);
        getParentButton().setOnClickListener(this);
        getDirList().setOnItemClickListener(this);
        // The directory list is filled only after the listeners are attached.
        initDirectories();
    }

    private void showDirectory(File dir)
    {
        if (dir.equals(rootDir))
        {
            getParentButton().setEnabled(false);
        }
        else
        {
            getParentButton().setEnabled(true);
        }
        currentDir = dir;
        getDirText().setText(dir.getPath());
        // listFiles returns null for an unreadable directory, and that gives an empty list.
        File[] files = dir.listFiles();
        dirPaths.clear();
        if ((files != null) && (files.length > 0))
        {
            for (File file : files)
            {
                // Files are left out of the list; only directories can be chosen.
                if (file.isDirectory())
                {
                    dirPaths.add(file.getPath());
                }
            }
        }
        ArrayAdapter<String> adapter;
        // The adapter is rebuilt on every visit, so the list always mirrors dirPaths.
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
                dirPaths);
        getDirList().setAdapter(adapter);
    }

    private void initDirectories()
    {
        dirPaths = new ArrayList<>();
        rootDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        currentDir = new File(SettingsStore.getChosenDirectory());
        showDirectory(currentDir);
        getDirText().setText(currentDir.getPath());
    }

    private void showToast(final int msgId)
    {
        // The toast is posted to the UI thread, so showToast can be called from any thread.
        getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                Toast.makeText(getActivity(), StringResources.getString(msgId), Toast.LENGTH_LONG).show();
            }
        });
    }

    // Method overrides
    // --------------------------------------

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
        if (view == this.view.findViewById(R.id.btnGotoParentDir))
        {
            // showDirectory disables the button again on reaching rootDir.
            showDirectory(currentDir.getParentFile());
        }
        else if (view == this.view.findViewById(R.id.btnChooseDirectoryAndDoFullListing))
        {
            // A count of 0 asks for the full listing.
            startListing(0);
        }
        else if (view == this.view.findViewById(R.id.btnChooseDirectoryAndDoPartialListing))
        {
            // A count of 50 asks for a partial listing.
            startListing(50);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.dialog_choose_album, container);
        getDialog().setCanceledOnTouchOutside(true);
        // The title bar is removed before the dialog's content is set up.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        bindViews();
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        File dir = new File(dirPaths.get(position));
        // The path is checked again at tap time, so a row that is no longer a directory is
        // ignored.
        if (dir.isDirectory())
        {
            showDirectory(dir);
        }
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
