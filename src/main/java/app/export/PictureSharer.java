/*
 * Shares stored pictures' original files through the system chooser. shareSelected rejects an
 * empty selection and builds content URIs from each picture's original subfolder. A single picture
 * is sent with its description as text, and several pictures are sent as one multiple-item share
 * without text.
 */
package app.export;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.nerenaapps.picno.R;

import app.exception.ResourceException;

import java.io.File;
import java.util.ArrayList;

import nerenaapps.com.pictexter.sl.dto.VPicture;

public class PictureSharer {
    private Activity activity;

    public PictureSharer(Activity activity){
        this.activity = activity;
    }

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
     * Uses the image MIME type and request code 27, so the activity can tell this result apart
     * from other shares.
     */
    public void shareMultiple(ArrayList<Uri> uris){
        Intent intent = new Intent();

        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.setType("image/*");
        activity.startActivityForResult(Intent.createChooser(intent, "Share images to.."), 27);
    }

    public void shareSelected(ArrayList<VPicture> pictures) throws ResourceException {
        if(pictures.size() == 0){
            throw new ResourceException(R.string.you_must_choose_at_least_one_picture_to_share);
        }

        ArrayList<Uri> uris = createUris(pictures);
        // There is one URI per picture, so a size of one means exactly one picture was chosen and
        // pictures.get(0) is that picture.
        if(uris.size() == 1){
            shareSingle(uris.get(0), pictures.get(0).getDescription());
        }
        else {
            shareMultiple(uris);
        }
    }

    /**
     * A null description becomes empty text. This method uses startActivity, so no result comes
     * back to the activity.
     */
    public void shareSingle(Uri fileUri, String description){
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
        intent.putExtra(Intent.EXTRA_TEXT, description != null ? description : "");
        intent.setType("image/*");
        activity.startActivity(Intent.createChooser(intent, "Share image to.."));
    }
}
