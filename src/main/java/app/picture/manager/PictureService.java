package app.picture.manager;

import android.content.Context;

import app.model.Picture;
import app.model.PictureDir;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Directories are identified by pk key in most calls, while findDirectory, getSubdirectories and
 * getChildDirNames take paths. findPicture returns null when nothing matches, but getDirectory is
 * documented only as obtaining a directory. canFitPaths, fitsNewName and isPathShortEnough check
 * path lengths against a limit before files are written or a directory is renamed. addPicture and
 * movePictureTo change stored records as well as files on disk, and renameDirectory and
 * saveDirectory refuse a name already held by another picture directory.
 */
public interface PictureService {
    /**
     * Obtain a picture directory.
     *
     * @param pictureDirKey
     * @return
     * @throws Exception
     */
    PictureDir getDirectory(String pictureDirKey) throws Exception;

    /**
     * Copies the database to the backup file at backupPath.
     *
     * @return true if the database was copied, false when it has no file yet
     * @throws IOException
     */
    boolean backupDatabase(Context context, String backupPath) throws IOException;

    /**
     * Finds a directory based on path.
     *
     * @param pictureDirPath
     * @return
     * @throws Exception
     */
    PictureDir findDirectory(String pictureDirPath) throws Exception;

    /**
     * Deletes a directory from the picture manager directory.
     *
     * @param pictureDirKey
     */
    boolean deleteDirectory(String pictureDirKey) throws Exception;

    /**
     * Replaces the database with the backup file at backupPath.
     *
     * @return true if the database was replaced, false when the backup does not exist
     */
    boolean restoreDatabase(Context context, String backupPath) throws IOException;

    /**
     * Saves the picture directory to the manager.
     *
     * @param pictureDir directory to save
     * @throws Exception
     */
    PictureDir saveDirectory(PictureDir pictureDir) throws Exception;

    /**
     * Renames a picturedirectory
     *
     * @param pictureDir
     * @param newDirName
     * @throws Exception
     */
    PictureDir renameDirectory(PictureDir pictureDir, String newDirName) throws Exception;

    /**
     * Moves a selected picture to a new pictuer directory.
     */
    boolean movePictureTo(Picture picture, String newDirectoryPath) throws Exception;

    /**
     * List pictures for the specified pictureDir.
     *
     * @param pictureDirKey
     * @return the pictures within a given picture directory
     * @throws Exception
     */
    List<Picture> getPictures(String pictureDirKey) throws Exception;

    /**
     * Get the direct subdirectories of a picture directory.
     *
     * @return directories within a given directory
     * @throws Exception
     */
    List<PictureDir> getSubdirectories(String path) throws Exception;

    /**
     * Retrieves a picture from the manager. If the picture is not found, null
     * will be returned.
     *
     * @param pictureKey
     * @param pictureDirKey
     * @return
     * @throws Exception
     */
    Picture findPicture(String pictureKey, String pictureDirKey) throws Exception;

    /**
     * Checks whether the original and thumbnail paths of the given files fit
     * within the path length limit of a pictureDir.
     *
     * @param pictureDirKey
     * @return whether the given files fit the path limit of the directory
     * @throws Exception
     */
    boolean canFitPaths(String pictureDirKey, List<File> pictureFiles) throws Exception;

    /**
     * Checks whether renaming a picture directory to the new name keeps all
     * paths below it within the path length limit.
     *
     * @param newName
     */
    boolean fitsNewName(String pictureDirKey, String newName) throws Exception;

    /**
     * Checks the filepath for a directory or a picture.
     *
     * @param file
     * @return
     */
    boolean isPathShortEnough(File file);

    /**
     * Gets all first level and unique child directory names to a specificed directory.
     *
     * @param parent the path to match
     * @return the child directories (last word on the directory name)
     * @throws Exception
     */
    List<String> getChildDirNames(String parent) throws Exception;

    /**
     * Saves a picture.
     *
     * @param picture
     */
    Picture savePicture(Picture picture) throws Exception;

    /**
     * Removes a picture from the picture directory to which it was associated.
     *
     * @param pictureKey
     * @param pictureDirKey
     * @throws Exception
     */
    boolean removePicture(String pictureKey, String pictureDirKey) throws Exception;

    /**
     * Remove all files of an associated picture from storage
     *
     * @param picture
     */
    boolean removePictureFiles(Picture picture) throws Exception;

    /**
     * Adds a picture to the manager
     *
     * @param pictureDirPath the path to the target picture directory where the picture
     *                       is to be saved.
     * @param sourceFile     the picture to save
     * @param toLastModified tells whether to set the picture date to the date the
     *                       picture was last modified
     * @throws Exception
     */
    boolean addPicture(String pictureDirPath, File sourceFile, boolean toLastModified,
                       int maxWidth, int maxHeight) throws Exception;
}
