/*
 * Declares the storage operations for pictures, picture directories and the links between them,
 * plus copying the whole database to and from a backup path. Directories and pictures are
 * addressed by string keys, and a picture joins a directory through a separate link record.
 */
package app.storage.picture;

import android.content.Context;

import app.model.Picture;
import app.model.PictureDir;

import java.io.IOException;
import java.util.List;

public interface PictureStore {
    PictureDir findPictureDirByKey(String pictureDirKey) throws Exception;
    boolean exportDatabase(Context context, String backupPath) throws IOException;
    PictureDir findPictureDirByPath(String pictureDirPath) throws Exception;
    boolean deletePictureDir(String pictureDirKey) throws Exception;
    boolean importDatabase(Context context, String backupPath) throws IOException;
    List<Picture> getPicturesInDirectory(String pictureDirKey) throws Exception;
    PictureDir updatePictureDir(PictureDir pictureDir) throws Exception;
    List<PictureDir> getAllPictureDirs() throws Exception;
    Picture insertPicture(Picture picture) throws Exception;
    boolean removePictureFromDirectory(String pictureKey, String pictureDirKey) throws Exception;
    boolean isPictureInDirectory(String pictureKey, String pictureDirKey) throws Exception;
    PictureDir insertPictureDir(PictureDir pictureDir) throws Exception;
    /**
     * pk_key is the key of the new link record itself, separate from the picture and directory
     * keys it connects.
     */
    boolean addPictureToDirectory(String pk_key, String pictureKey, String pictureDirKey) throws Exception;
    boolean deletePicture(String pictureKey) throws Exception;
    Picture updatePicture(Picture picture) throws Exception;
}
