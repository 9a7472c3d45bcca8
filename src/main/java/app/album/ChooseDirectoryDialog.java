/*
 * Lets the user walk the repository's picture directories, starting at the app pictures folder,
 * and moves the pictures selected in a PictureSelectAdapter into the directory that is shown.
 * Tapping a row descends and the parent button climbs, and both go through showDirectory and then
 * loadDirectories, which sets the parent button and rebuilds the list from
 * repository.getPictureDirs. Choose passes currentPath to confirmDestination, which turns the path
 * into a pk_key and starts a MovePicturesTask; its doWork runs movePictures and its onDone clears
 * the selection and calls both listeners. setSourcePath, setPictureAdapter, setSelectionListener
 * and setReloadListener must all be called before Choose is pressed.
 */
package app.album;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nerenaapps.picno.R;

import app.export.FileUtils;
import app.export.callback.OnSelectionClearedListener;
import app.export.callback.OnReloadListener;
import app.task.MovePictureTask;
import app.repository.PictureRepository;
import app.repository.RepositoryFactory;
import app.ui.picker.PictureSelectAdapter;
import app.error.ErrorNotifier;
import app.exception.ErrorHandler;
import app.exception.ResourceException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nerenaapps.com.pictexter.sl.dto.VPicture;
import nerenaapps.com.pictexter.sl.dto.VPictureDir;

/**
 * Dialog that picks a repository picture directory and moves the selected pictures into it on a
 * background task.
 */
public class ChooseDirectoryDialog extends AlertDialog implements View.OnClickListener,
        AdapterView.OnItemClickListener
{
    // -----------------------------------------------
    // Ctors
    // -----------------------------------------------

    public ChooseDirectoryDialog(Activity activity, PictureRepository repository)
    {
        super(activity);
        this.activity = activity;
        this.repository = repository;
        // buildView runs last because initRepository and initSelection read the activity and
        // repository fields set just above, so the first listing is loaded during construction,
        // before the dialog is shown.
        buildView();
    }

    // -----------------------------------------------
    // Consts
    // -----------------------------------------------
    private final Activity activity;

    // -----------------------------------------------
    // Members
    // -----------------------------------------------
    private PictureRepository repository;
    /**
     * rootPath holds the pictures directory from FileUtils, the first directory shown.
     */
    private String rootPath;
    /**
     * topPath is where the parent button is disabled, currentPath is the directory currently
     * shown, and previousPath is the directory shown before the last descent.
     */
    private String topPath;
    private String currentPath;
    private String previousPath;
    /**
     * dirNames and pictureDirs are parallel: row i of the list shows the name of
     * pictureDirs.get(i), which is what onItemClick relies on.
     */
    private List<String> dirNames;
    private List<VPictureDir> pictureDirs;
    /**
     * sourcePath is compared with currentPath in confirmDestination to refuse a move into the
     * pictures' own directory.
     */
    private String sourcePath;
    private View view;
    /**
     * pictureAdapter supplies the pictures to move and has its selection cleared in onDone, so it
     * must be set before a move starts.
     */
    private PictureSelectAdapter pictureAdapter;
    private OnSelectionClearedListener selectionListener;
    private OnReloadListener reloadListener;

    // -----------------------------------------------
    // Private methods
    // -----------------------------------------------
    private void movePictures(String pictureDirKey, final MovePictureTask.MovePictureWorker callback)
    {
        // Runs inside the task's doWork. A failure ends the loop, so pictures moved before it stay
        // moved; a ResourceException is logged and toasted with its own message id, and any other
        // exception goes to rethrowOnMainThread.
        try
        {
            List<VPicture> pictures = pictureAdapter.getSelectedPictures();
            // The pictures move to the directory path that this lookup returns.
            VPictureDir pictureDir = repository.getPictureDir(pictureDirKey);
            for (int i = 0; i < pictures.size(); i++)
            {
                VPicture picture = pictures.get(i);
                // Progress is 1-based and reported before each move: 3 pictures give 1/3, 2/3
                // and 3/3.
                callback.reportProgress(i + 1, pictures.size());
                repository.movePicture(picture, pictureDir.getPath());
            }
        }
        catch (ResourceException rex)
        {
            ErrorNotifier.logAndToast(rex.getMessageId(), rex);
        }
        catch (Exception ex)
        {
            ErrorNotifier.rethrowOnMainThread(ex);
        }

    }

    /**
     * Example: with sourcePath "/p/Trips" and the shown path "/p/Trips", the toast appears and the
     * dialog stays open so that another directory can be picked.
     */
    private void confirmDestination(String path)
    {
        // sourcePath must be set through setSourcePath before Choose is pressed; the comparison
        // is exact string equality.
        if (!this.isDifferentFromSource(path))
        {
            Toast.makeText(activity, R.string.the_destination_path_cannot_be_the_same_as_the_source_path, Toast.LENGTH_SHORT).show();
            return;
        }
        else
        {
            // The dialog is dismissed first, and the move then runs in its own task.
            this.dismiss();
            this.moveSelected(path);
            return;
        }
    }

    /**
     * Each of these view getters searches the inflated layout on every call rather than keeping
     * the view.
     */
    private Button getChooseButton()
    {
        return view.findViewById(R.id.btnChooseDirectory);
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

    private String getDirName(VPictureDir dir)
    {

        // Only the last path segment is shown, so "/p/Trips" appears as "Trips".
        return new File(dir.getPath()).getName();
    }

    /**
     * The parent button is disabled when currentPath equals topPath by exact string match, which
     * keeps the user from climbing above the pictures directory.
     */
    private void goToParent()
    {
        // Parent shows the directory that holds the shown one, however deep the user went.
        String parentPath = new File(currentPath).getParent();
        showDirectory(parentPath);
        loadDirectories(parentPath);
    }

    private void buildView()
    {
        LayoutInflater inflater = LayoutInflater.from(activity);
        view = inflater.inflate(R.layout.dialog_choose_directory, null);
        setView(view);
        getParentButton().setOnClickListener(this);
        getChooseButton().setOnClickListener(this);
        getDirList().setOnItemClickListener(this);

        // initRepository must come before initSelection, because initSelection lists directories
        // through the repository.
        initRepository();
        initSelection();
    }

    private void initRepository()
    {
        // A repository handed in by the caller is kept.
        if (this.repository == null)
        {
            this.repository = RepositoryFactory.createPictureRepository();
        }
    }

    private boolean isDifferentFromSource(String target)
    {
        return !sourcePath.equals(target);
    }

    private void loadDirectories(String path)
    {
        try
        {
            // Exact string equality decides the button state, so a path that differs from topPath
            // only by a trailing separator counts as not being the top.
            if (path.equals(this.topPath))
            {
                getParentButton().setEnabled(false);
            }
            else
            {
                getParentButton().setEnabled(true);
            }


            // pictureDirs is replaced on every load. A null result leaves the list empty, so no
            // row can be tapped to index it.
            pictureDirs = repository.getPictureDirs(path);
            dirNames = new ArrayList<String>();

            if ((pictureDirs != null) && (pictureDirs.size() > 0))
            {
                for (VPictureDir dir : pictureDirs)
                {
                    dirNames.add(getDirName(dir));
                }
            }

            ArrayAdapter<String> adapter;
            // A new adapter is built on each load, so the rows always match the current dirNames.
            adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
                    dirNames);
            getDirList().setAdapter(adapter);
        }
        catch (Exception ex)
        {
            ErrorHandler.logAndThrow(ex);
        }
    }

    private void moveSelected(String path)
    {
        try
        {
            // The shown path is turned back into its repository record, whose key the task
            // carries.
            VPictureDir dir = repository.findPictureDir(path);
            // The task receives the directory's pk_key, which movePictures uses to look up the
            // directory again.
            final MovePicturesTask task = new MovePicturesTask(dir.getPk_key());
            task.start();
        }
        catch (Exception ex)
        {
            ErrorHandler.logAndThrow(ex);
        }
    }

    private void showDirectory(String path)
    {
        // Only the field and the label change here; callers follow with loadDirectories to refresh
        // the rows and the parent button.
        currentPath = path;
        getDirText().setText(path);
    }

    private void initSelection()
    {
        try
        {
            // topPath and rootPath get the same value, so the parent button starts disabled in the
            // first directory shown.
            topPath = FileUtils.getPicturesDir(activity);
            rootPath = FileUtils.getPicturesDir(activity);
            showDirectory(rootPath);
            loadDirectories(rootPath);
        }
        catch (Exception ex)
        {
            ErrorHandler.logAndThrow(ex);
        }
    }


    // -----------------------------------------------
    // Method overrides
    // -----------------------------------------------

    @Override
    public void onClick(View view)
    {
        // The clicked view is compared by identity with the views found in the layout.
        if (view == this.view.findViewById(R.id.btnGotoParentDir))
        {
            goToParent();
        }
        else if (view == this.view.findViewById(R.id.btnChooseDirectory))
        {
            // The directory moved to is the one shown, not a highlighted row.
            confirmDestination(this.currentPath);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        if (getWindow() == null)
        {
            throw new RuntimeException("getWindow is null!");
        }
        else
        {
            // requestFeature has to be called before super.onCreate, because AlertDialog installs
            // its content there and window features cannot be requested after that.
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // position indexes pictureDirs in the same order as dirNames.
        VPictureDir dir = pictureDirs.get(position);
        this.previousPath = this.currentPath;
        showDirectory(dir.getPath());
        loadDirectories(dir.getPath());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings)
        {
            // The settings item is consumed here; every other item goes to the superclass.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // -----------------------------------------------
    // Properties
    // -----------------------------------------------
    public void setSourcePath(String value)
    {
        this.sourcePath = value;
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

    // -----------------------------------------------
    // Inner classes
    // -----------------------------------------------
    private class MovePicturesTask extends MovePictureTask
    {
        /**
         * The key is captured when the task is created and looked up again in movePictures.
         */
        private final String pictureDirKey;

        public MovePicturesTask(String pictureDirKey)
        {
            this.pictureDirKey = pictureDirKey;
        }

        @Override
        public Context getContext()
        {
            // The task runs against the activity that owns the dialog.
            return activity;
        }

        @Override
        public void doWork(final MovePictureWorker callback)
        {
            movePictures(pictureDirKey, callback);
        }

        @Override
        public void onDone()
        {
            // The selection is cleared before the listeners run, so they see an empty selection;
            // both listeners must be set, since each is called without a check.
            pictureAdapter.clearSelection();
            selectionListener.onSelectionCleared();
            reloadListener.onReload();
        }
    }
}
