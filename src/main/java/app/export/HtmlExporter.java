/*
 * Exports a list of pictures as an HTML page and shares the page together with the original image
 * files. export is the entry point: it rejects an empty list, turns each picture's original file
 * into a content URI and fills the asset template's {header} and {pictures} placeholders from
 * buildHtmlPage. It then writes the result to index.html in the backup directory and passes every
 * URI to share. Each picture block gets a CSS class built from the image's EXIF rotation.
 */
package app.export;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.nerenaapps.picno.R;

import app.exception.ResourceException;
import app.media.util.BitmapUtils;
import app.media.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import nerenaapps.com.pictexter.sl.dto.VPicture;

public class HtmlExporter {
    /**
     * Used as the Context for FileProvider URIs, reading the template, writing the page and
     * starting the share chooser.
     */
    private Activity activity;

    public HtmlExporter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Takes the text after the last "/", e.g. "/storage/Pictures/Trips" gives "Trips"; a path with
     * no "/" comes back whole, because lastIndexOf returns -1 and substring(0) keeps everything.
     */
    private String getFolderName(VPicture picture) {
        String path = picture.getFk_pictureDir().getPath();
        String folderName = path.substring(path.lastIndexOf("/") + 1);
        // The app's root folder gets no header
        if (folderName.equals(app.export.FileUtils.appName)) {
            folderName = "";
        }
        return folderName;
    }

    private ArrayList<Uri> toShareUris(ArrayList<VPicture> picturesToShare) {
        ArrayList<Uri> list = new ArrayList<>();
        for (VPicture picture : picturesToShare) {
            File file = new File(app.export.FileUtils.getOriginalDir(picture.getFk_pictureDir().getPath()), picture.getFileName());
            // A content URI lets the receiving app read the file; getUriForFile throws
            // IllegalArgumentException if the file lies outside the provider's configured paths.
            Uri uri = FileProvider.getUriForFile(activity, "com.nerenaapps.picno.data.fileprovider", file);
            list.add(uri);
        }
        return list;
    }

    /**
     * Turns the original's EXIF rotation into a CSS class name, e.g. 90 degrees gives "rotate90";
     * an IOException while reading goes up to export.
     */
    private String getRotation(VPicture picture) throws IOException {
        File originalImage = new File(app.export.FileUtils.getOriginalDir(picture.getFk_pictureDir().getPath()), picture.getFileName());
        int rotationInDegrees = BitmapUtils.getExifRotation(originalImage.getAbsolutePath());
        return "rotate" + Integer.toString(rotationInDegrees);
    }

    /**
     * Only a rotate90 picture after the first one gets an empty spacer div, placed both before and
     * after its image; every other case gets "".
     */
    private String getSpacer(int i, String rotation) {
        String spacer = "";
        if (rotation.equals("rotate90") && i > 0) {
            spacer = "<div class=\"space\"></div>";
        }
        return spacer;
    }

    private HtmlPage buildHtmlPage(ArrayList<VPicture> picturesToShare) throws IOException {
        // The header comes from the first picture's folder only; export has already rejected an
        // empty list, so get(0) has an element.
        String header = getFolderName(picturesToShare.get(0));
        StringBuilder html = new StringBuilder();
        for (int i = 0; i < picturesToShare.size(); i++) {
            VPicture picture = picturesToShare.get(i);

            String rotation = getRotation(picture);
            String spacer = getSpacer(i, rotation);

            // The src is the bare file name, a relative reference resolved against the page's own
            // location.
            String divImage = "<div class=\"image\"><img src=\"{image}\" class=\"{rotation}\"/></div>";
            // Names and descriptions go into the page as text, with their markup characters escaped
            html.append((spacer + divImage + spacer + "<p>{description}</p>")
                    .replace("{image}", TextUtils.htmlEncode(picture.getFileName()))
                    .replace("{rotation}", rotation)
                    .replace("{description}", TextUtils.htmlEncode(picture.getDescription())));
        }

        HtmlPage page = new HtmlPage();
        page.setPictures(html.toString());
        page.setHeader(TextUtils.htmlEncode(header));

        return page;
    }

    public void share(ArrayList<Uri> shareFileUris) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareFileUris);
        shareIntent.setType("*/*");
        activity.startActivityForResult(Intent.createChooser(shareIntent,
                "Share images to.."), 51);
    }

    public void export(ArrayList<VPicture> picturesToShare) throws ResourceException, IOException {
        if (picturesToShare.size() == 0) {
            throw new ResourceException(R.string.you_must_choose_at_least_one_picture_to_export);
        }

        ArrayList<Uri> shareFileUris = new ArrayList<>();
        shareFileUris.addAll(toShareUris(picturesToShare));

        String htmlFile = new File(app.export.FileUtils.getBackupDir(activity), "index.html").getAbsolutePath();

        HtmlPage htmlForExport = buildHtmlPage(picturesToShare);
        String template = FileUtils.readAsset(activity, "index.html");
        String html = template
                .replace("{header}", htmlForExport.getHeader())
                .replace("{pictures}", htmlForExport.getPictures());

        FileUtils.writeTextFile(activity, htmlFile, html);
        File file = new File(htmlFile);
        // The page's URI goes last, after the image URIs from toShareUris.
        shareFileUris.add(FileProvider.getUriForFile(activity, "com.nerenaapps.picno.data.fileprovider", file));
        share(shareFileUris);
    }

    private class HtmlPage {
        private String pictures;
        private String header;

        public void setHeader(String header) {
            this.header = header;
        }

        public void setPictures(String pictures) {
            this.pictures = pictures;
        }

        public String getHeader() {
            return header;
        }

        public String getPictures() {
            return pictures;
        }
    }
}
