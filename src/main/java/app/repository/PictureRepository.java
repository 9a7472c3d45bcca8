/*
 * Contract for picture and directory storage as seen by callers, expressed in VPicture and
 * VPictureDir DTOs. Some methods address a directory by key, others, such as findPictureDir,
 * getPictureDirs, getChildDirNames, addPicture and movePicture, by path.
 */
package app.repository;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.List;

import nerenaapps.com.pictexter.sl.dto.VPicture;
import nerenaapps.com.pictexter.sl.dto.VPictureDir;

public interface PictureRepository {
    VPictureDir getPictureDir(String pictureDirKey) throws Exception;
    /**
     * Backup and restore take a Context and declare only IOException, unlike most methods here,
     * which declare Exception.
     */
    boolean backupDatabase(Context context, String backupPath) throws IOException;
    /**
     * May return null when no directory matches the path, as the default implementation shows.
     */
    VPictureDir findPictureDir(String path) throws Exception;
    boolean deletePictureDir(String pictureDirKey) throws Exception;
    boolean restoreDatabase(Context context, String backupPath) throws IOException;
    List<VPicture> getPictures(String pictureDirKey) throws Exception;
    boolean removePicture(String pictureKey, String pictureDirKey) throws Exception;
    List<VPictureDir> getPictureDirs(String path) throws Exception;
    boolean canFitPaths(String pictureDirKey, List<File> files) throws Exception;
    boolean addPicture(String pictureDirPath, File srcFile, boolean toLastModified, int maxWidth, int maxHeight) throws Exception;
    boolean fitsNewName(String pictureDirKey, String newName) throws Exception;
    boolean isPathShortEnough(File file);
    VPicture getPicture(String pictureKey, String pictureDirKey) throws Exception;
    List<String> getChildDirNames(String path) throws Exception;
    boolean movePicture(VPicture vPicture, String pictureDirPath) throws Exception;
    /**
     * A DTO with a null key is created; one with a key updates the stored directory.
     */
    VPictureDir savePictureDir(VPictureDir vPictureDir) throws Exception;
    boolean deletePicture(VPicture vPicture) throws Exception;
    VPicture updatePicture(VPicture vPicture) throws Exception;
    VPictureDir savePictureDirNamed(VPictureDir vPictureDir, String displayName) throws Exception;
}
