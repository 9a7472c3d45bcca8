/*
 * Builds a file-browser dialog limited to DAT files and opened at the default backup file. The
 * user's pick goes to ImportListener, which hands its absolute path to the repository's
 * restoreDatabase. Errors from either stage go to the main thread. Only a successful restore shows
 * a toast and closes through the controller.
 */
package app.export;

import android.app.Activity;
import android.widget.Toast;

import com.nerenaapps.picno.R;

import app.album.FileBrowserDialog;
import app.export.callback.OnCloseListener;
import app.error.ErrorNotifier;
import app.repository.PictureRepository;
import app.settings.StringResources;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lets the user pick a backup file and restores the database from it.
 */
public class DataImporter {
    private Activity activity;
    private OnCloseListener controller;
    private PictureRepository database;

    public DataImporter(Activity activity, OnCloseListener controller, PictureRepository database){
        this.activity = activity;
        this.controller = controller;
        this.database = database;
    }

    public void showImportDialog() {
        try {
            // The dialog offers only files with the DAT extension.
            ArrayList<String> fileExtensions = new ArrayList<String>(Arrays.asList(new String[]{"DAT"}));
            // Starts at the file that NotesExporter writes, so the names must match.
            File backupFile = new File(FileUtils.getBackupDir(activity), "picno_notes.dat");
            String initialPath = backupFile.getAbsolutePath();
            // Nothing is restored when the dialog opens; the restore runs only once the user
            // selects a file.
            FileBrowserDialog dialog = new FileBrowserDialog(activity, fileExtensions, initialPath, new ImportListener());
            dialog.show();
        }
        catch(Exception ex){
            // Failures in building or showing the dialog are passed to the main thread instead of
            // being thrown to the caller.
            ErrorNotifier.rethrowOnMainThread(ex);
        }
    }

    private class ImportListener implements FileBrowserDialog.FileSelectedListener {

        @Override
        public void onFileSelected(File file) {
            try {
                String path = file.getAbsolutePath();
                boolean success = database.restoreDatabase(activity, path);
                // A false result gives no toast and no onClose call, so the user sees no message.
                if(success){
                    Toast.makeText(activity, StringResources.getString(R.string.data_imported), Toast.LENGTH_LONG).show();
                    controller.onClose();
                }
            }
            catch(Exception ex){
                ErrorNotifier.rethrowOnMainThread(ex);
            }
        }
    }
}
