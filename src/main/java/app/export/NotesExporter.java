/*
 * Exports the picture database to a fixed-name file in the backup directory and offers that file
 * through the share chooser. exportNotes first empties or creates the file, then asks the
 * repository to write the backup there. It shares the file only when the repository reports
 * success.
 */
package app.export;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import app.repository.PictureRepository;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class NotesExporter {
    private Activity activity;
    private PictureRepository database;


    public NotesExporter(Activity activity, PictureRepository database){
        this.activity = activity;
        this.database = database;
    }

    private void shareNotes(ArrayList<Uri> uris){
        Intent intent = new Intent();

        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.setType("*/*");
        // Request code 52 identifies this share in onActivityResult.
        activity.startActivityForResult(Intent.createChooser(intent, "Share images to.."), 52);
    }

    /**
     * Makes sure an empty file exists at the path before the repository writes the backup into it;
     * createNewFile can throw IOException.
     */
    private void prepareNotesFile(File file) throws IOException {
        if(!file.getParentFile().exists()){
            file.getParentFile().mkdirs();
        }
        if(file.exists()){
            file.delete();
        }
        file.createNewFile();
    }

    public void exportNotes() throws IOException{
        ArrayList<Uri> uris = new ArrayList<Uri>();

        // The name is fixed, so each export replaces the previous one in the backup folder.
        String backupFileName = "picno_notes.dat";
        File notesFile = new File(FileUtils.getBackupDir(activity), backupFileName);
        prepareNotesFile(notesFile);

        String path = notesFile.getAbsolutePath();

        boolean success = database.backupDatabase(activity, path);

        // On failure nothing is shared and no error is raised by this method.
        if(success) {
            Uri fileUri = FileProvider.getUriForFile(activity, "com.nerenaapps.picno.data.fileprovider", notesFile);
            uris.add(fileUri);
            shareNotes(uris);
        }
    }
}
