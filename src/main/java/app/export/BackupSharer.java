/*
 * Shares a set of stored pictures through the system share chooser, together with a text file of
 * their descriptions. backupPictures rejects an empty list and turns each picture's original file
 * into a content URI. It builds the description text with buildExportData and writes that text to
 * a timestamped file in the backup directory only when at least one picture has a description,
 * then passes every URI to shareUris. The text starts with a PATH line taken from the first
 * picture's directory, followed by one fileName::description line per described picture.
 */
package app.export;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.nerenaapps.picno.R;

import app.exception.ResourceException;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import nerenaapps.com.pictexter.sl.dto.VPicture;

public class BackupSharer {
    private Activity activity;

    public BackupSharer(Activity activity){
        this.activity = activity;
    }
    /**
     * Each picture's file is looked up in the original subfolder of its album directory.
     * FileProvider.getUriForFile throws IllegalArgumentException if that file lies outside the
     * paths the provider is configured to serve.
     */
    private ArrayList<Uri> createUris(ArrayList<VPicture> pictures){
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for(VPicture picture: pictures) {
            String dir = FileUtils.getOriginalDir(picture.getFk_pictureDir().getPath());
            File file = new File(dir, picture.getFileName());
            Uri fileUri = FileProvider.getUriForFile(activity, "com.nerenaapps.picno.data.fileprovider", file);
            uris.add(fileUri);
        }
        return uris;
    }

    /**
     * Null and the empty string both count as no description; text made only of spaces still
     * counts as a description.
     */
    private boolean hasDescription(VPicture picture){
        return !(picture.getDescription() == null || picture.getDescription().equals(""));
    }

    private ExportData buildExportData(ArrayList<VPicture> pictures){
        boolean hasEntries = false;
        StringBuilder content = new StringBuilder();
        String line;
        String lineSeparator;

        // Only the first picture's directory is written, so the list must be non-empty, which
        // backupPictures checks before calling. Pictures from any other directory are listed
        // without their own path.
        String dir = pictures.get(0).getFk_pictureDir().getPath();
        content.append("PATH::" + dir);
        lineSeparator = System.getProperty("line.separator");
        content.append(lineSeparator);

        // Example: for a.jpg with note "sea" and b.jpg with no note, the text is PATH::<dir>, then
        // a.jpg::sea, each line ending in the platform line separator, and hasEntries becomes
        // true.
        for(VPicture picture: pictures){
            if(hasDescription(picture)) {
                line = picture.getFileName() + "::" + picture.getDescription();
                content.append(line);
                content.append(lineSeparator);
                hasEntries = true;
            }
        }
        ExportData data = new ExportData();
        data.setText(content.toString());
        data.setHasEntries(hasEntries);
        return data;
    }

    public void shareUris(ArrayList<Uri> uris){
        Intent intent = new Intent();

        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.setType("*/*");
        // The chooser is started for a result with request code 51, so onActivityResult of the
        // activity sees that code when the share returns.
        activity.startActivityForResult(Intent.createChooser(intent, "Share images to.."), 51);
    }

    public void backupPictures(ArrayList<VPicture> pictures) throws ResourceException, IOException{
        if(pictures.size() == 0){
            // The exception carries a string resource id that the caller can show to the user.
            throw new ResourceException(R.string.you_must_choose_at_least_one_picture_to_backup);
        }

        ArrayList<Uri> uris = new ArrayList<Uri>();
        uris.addAll(createUris(pictures));

        String backupFileName = createBackupFileName();
        File backupFile = new File(FileUtils.getBackupDir(activity), backupFileName);
        String path = backupFile.getAbsolutePath();
        ExportData data = buildExportData(pictures);

        // If no picture has a description, no text file is written and only the images are shared.
        if(data.getHasEntries()){
            app.media.util.FileUtils.writeTextFile(activity, path, data.getText());

            Uri fileUri = FileProvider.getUriForFile(activity, "com.nerenaapps.picno.data.fileprovider", new File(path));
            uris.add(fileUri);
        }
        shareUris(uris);

    }

    /**
     * Uses the local time at second precision (yyyyMMdd_HHmmss), so two backups made within the
     * same second get the same name and write to the same path.
     */
    public String createBackupFileName(){
        Calendar c = Calendar.getInstance();
        Date date = new Date();
        c.setTime(date);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        return "Data_" + sdf.format(c.getTime()) + ".txt";
    }

    /**
     * Carries the built text and whether any description line was added, so backupPictures can
     * skip writing a file that has only the PATH line.
     */
    private class ExportData{
        private String text;
        private boolean hasEntries;
        public ExportData(){
        }
        public String getText(){
            return text;
        }
        public boolean getHasEntries(){
            return hasEntries;
        }
        public void setText(String text){
            this.text = text;
        }
        public void setHasEntries(boolean hasEntries){
            this.hasEntries = hasEntries;
        }
    }
}
