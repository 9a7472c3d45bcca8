/*
 * Browses the filesystem starting in the folder that holds startPath. It lists every subdirectory
 * and every file whose path ends in one of the given extensions, and hands a tapped file to the
 * listener. listDirectory is the single place that updates currentDir, the path label, the parent
 * button and the rows, whether it is reached from the start, from a tapped directory or from the
 * parent button. The parent button is disabled at the external storage root.
 */
package app.album;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.nerenaapps.picno.R;

import app.error.ErrorNotifier;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The dialog closes only when a file is picked, and picking a file calls
 * FileSelectedListener.onFileSelected.
 */
public class FileBrowserDialog extends AlertDialog implements View.OnClickListener,
        AdapterView.OnItemClickListener
{
    // ---------------------------------------------------------
    // Ctors
    // ---------------------------------------------------------

    public FileBrowserDialog(Context context, List<String> extensions, String startPath, FileSelectedListener listener)
    {
        super(context);
        this.context = context;
        this.extensions = extensions;
        this.startPath = startPath;
        this.listener = listener;
        buildView();
    }

    // ---------------------------------------------------------
    // Consts
    // ---------------------------------------------------------
    private final String startPath;

    // ---------------------------------------------------------
    // Members
    // ---------------------------------------------------------
    private View view;
    /**
     * entries holds full paths, and row i of the list is entries.get(i).
     */
    private List<String> entries;
    /**
     * Extensions are given without a dot and compared without regard to case.
     */
    private List<String> extensions;
    private File currentDir;
    private File rootDir;
    private FileSelectedListener listener;
    private Context context;

    // ---------------------------------------------------------
    // Private methods
    // ---------------------------------------------------------
    private void selectFile(File file)
    {
        listener.onFileSelected(file);
        // The listener is called before the dialog is dismissed.
        this.dismiss();
    }


    private Button getParentButton()
    {
        return view.findViewById(R.id.btnGotoParentDir);
    }


    private ListView getFileList()
    {
        return view.findViewById(R.id.lvDirectories);
    }


    private TextView getPathText()
    {
        return view.findViewById(R.id.tvDir);
    }


    private boolean matchesExtension(File file)
    {
        // Example: the extension "Png" becomes ".png", so "/sd/a.PNG" lowercased to "/sd/a.png"
        // matches, while "/sd/apng" does not, because the dot is required.
        String path = file.getAbsolutePath().toLowerCase();
        for (String extension : extensions)
        {
            if (path.endsWith("." + extension.toLowerCase()))
            {
                return true;
            }
        }
        return false;
    }


    private void buildView()
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.dialog_file_browser, null);
        setView(view);
        getParentButton().setOnClickListener(this);
        getFileList().setOnItemClickListener(this);
        initBrowser();
    }


    private void initBrowser()
    {
        try
        {
            entries = new ArrayList<String>();
            // rootDir is compared with File.equals, which compares the two abstract paths.
            rootDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
            // getParentFile returns null for a path that has no parent; listDirectory then throws,
            // and the exception goes to rethrowOnMainThread.
            currentDir = new File(startPath).getParentFile();
            listDirectory(currentDir);
            getPathText().setText(currentDir.getPath());
        }
        catch (Exception ex)
        {
            ErrorNotifier.rethrowOnMainThread(ex);
        }
    }


    private void listDirectory(File dir)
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
        getPathText().setText(dir.getPath());
        // listFiles returns null for an unreadable directory, and that gives an empty list.
        File[] files = dir.listFiles();
        // The list is cleared in place, so the entries the adapter holds are always the rows
        // shown.
        entries.clear();
        if ((files != null) && (files.length > 0))
        {
            for (File file : files)
            {
                if (file.isDirectory())
                {
                    // Directories are always listed, so the user can descend whatever the
                    // extensions are.
                    entries.add(file.getPath());
                }
                else
                {
                    if (matchesExtension(file))
                    {
                        entries.add(file.getPath());
                    }
                }
            }
        }
        ArrayAdapter<String> adapter;
        adapter = new ArrayAdapter<String>(this.context, android.R.layout.simple_list_item_1, entries);
        getFileList().setAdapter(adapter);
    }


    @Override
    public void onClick(View view)
    {
        if (view == this.view.findViewById(R.id.btnGotoParentDir))
        {
            // Climbing goes through listDirectory, which disables the button again on reaching
            // rootDir.
            listDirectory(currentDir.getParentFile());
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        if (getWindow() == null)
        {
            throw new RuntimeException("getWindow() is null");
        }
        else
        {
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The type is checked again when the row is tapped, so a directory descends and anything
        // else is selected.
        File file = new File(entries.get(position));
        if (file.isDirectory())
        {
            listDirectory(file);
        }
        else
        {
            selectFile(file);
        }
    }

    public interface FileSelectedListener
    {
        void onFileSelected(File file);
    }
}
