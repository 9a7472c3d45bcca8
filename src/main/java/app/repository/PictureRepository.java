package app.repository;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.List;

import nerenaapps.com.pictexter.sl.dto.VPicture;
import nerenaapps.com.pictexter.sl.dto.VPictureDir;

/**
 * Access to pictures and picture directories, exchanging VPicture and VPictureDir DTOs. Most
 * methods declare Exception, so callers must handle any failure from the underlying store.
 */
public interface PictureRepository {
    VPictureDir getPictureDir(String pictureDirId) throws Exception;
    boolean backupDatabase(Context context, String databaseName) throws IOException;
    VPictureDir findPictureDir(String pictureDirId) throws Exception;
    boolean deletePictureDir(String pictureDirId) throws Exception;
    boolean restoreDatabase(Context context, String databaseName) throws IOException;
    List<VPicture> getPictures(String pictureFileName) throws Exception;
    boolean removePicture(String pictureKey, String pictureDirKey) throws Exception;
    List<VPictureDir> getPictureDirs(String path) throws Exception;
    boolean addPicturesToDir(String pictureFileName, List<File> srcFiles) throws Exception;
    boolean addPicture(String directoryId, File srcFile, boolean isNewPathAllowed, int width, int height) throws Exception;
    boolean movePicture(String currentPictureId, String newPictureId) throws Exception;
    boolean deletePictureFile(File inputFile);
    VPicture getPicture(String pictureDirId, String fileName) throws Exception;
    List<String> getPictureFileNames(String directoryName) throws Exception;
    boolean exportPicture(VPicture vPicture, String subPath) throws Exception;
    VPictureDir savePictureDir(VPictureDir vPictureDir) throws Exception;
    boolean deletePicture(VPicture vPicture) throws Exception;
    VPicture updatePicture(VPicture vPicture) throws Exception;
    VPictureDir savePictureDirNamed(VPictureDir vPictureDir, String displayName) throws Exception;
}
