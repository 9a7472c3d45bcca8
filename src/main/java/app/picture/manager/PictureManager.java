package app.picture.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.nerenaapps.picno.R;

import app.exception.ResourceException;
import app.export.FileUtils;
import app.media.util.BitmapUtils;
import app.model.Picture;
import app.model.PictureDir;
import app.storage.picture.PictureStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import nerenaapps.com.pictexter.app.App;

/**
 * Keeps the picture records in PictureStore in step with files on disk. Each picture directory
 * holds an original directory and a thumbnail directory (from FileUtils.getOriginalDir and
 * getThumbnailDir), and a picture's files share one name in both.
 */
public class PictureManager implements PictureService{

    //Placed in the original and thumbnail directories of a picture directory
    //to keep them out of the gallery
    private static final String NOMEDIA_FILENAME = ".nomedia";

    //Maximum allowed length of an absolute path
    private final int MAX_PATH_LENGTH = 255;

    private PictureStore store;

    public PictureManager(PictureStore store) {
        this.store = store;
    }

    /**
     * Builds the sibling path with the same parent and the new last segment: /a/b with name "c"
     * gives /a/c. Returns false when no record is stored there and true when that record has
     * another key. The path must have a parent, since getParentFile returns null otherwise and
     * getAbsolutePath then throws a NullPointerException.
     */
    public boolean hasConflictingDirectory(PictureDir pictureDir, String name) throws Exception{
        String oldDirPath = new File(pictureDir.getPath()).getPath();
        String newDirPath = new File(new File(oldDirPath).getParentFile().getAbsolutePath(), name).getAbsolutePath();

        PictureDir existingDir = store.findPictureDirByPath(newDirPath);

        if (existingDir == null) {
            return false;
        }

        if (!pictureDir.getPkKey().equals(existingDir.getPkKey())) {
            return true;
        }

        String existingDirName = new File(existingDir.getPath()).getName();

       return existingDirName.equals(name);
    }

    /**
     * getSubdirectories and getChildDirNames scan this full list on every call, so their cost
     * grows with the number of directories.
     */
    public List<PictureDir> getAllDirectories() throws Exception{
        return store.getAllPictureDirs();
    }

    @Override
    public PictureDir getDirectory(String pictureDirKey) throws Exception{
        if (pictureDirKey == null) {
            throw new Exception("PictureDir key is not set");
        }

        PictureDir pictureDir = store.findPictureDirByKey(pictureDirKey);

        if (pictureDir == null) {
            throw new Exception("PictureDir was not found");
        }

        return pictureDir;
    }

    @Override
    public PictureDir findDirectory(String path) throws Exception{
        return store.findPictureDirByPath(path);
    }

    /**
     * Copies the database to the backup file at backupPath.
     * @param context
     * @param backupPath the backup file
     * @return
     * @throws IOException
     */
    @Override
    public boolean backupDatabase(Context context, String backupPath) throws IOException {
        return store.exportDatabase(context, backupPath);
    }

    @Override
    public boolean deleteDirectory(String pictureDirKey) throws Exception{
        PictureDir pictureDir = getDirectory(pictureDirKey);

        List<PictureDir> subDirs = getSubdirectories(pictureDir.getPath());

        for (PictureDir subDir : subDirs) {
            deleteDirectory(subDir.getPkKey());
        }

        List<Picture> pictures = getPictures(pictureDirKey);

        for (Picture picture : pictures) {
            boolean hasDeletedPicture = removePictureFiles(picture);

            if (!hasDeletedPicture) {
                String filePath = new File(pictureDir.getPath(), picture.getFileName()).getAbsolutePath();
                Log.e("ERROR", "Failed to delete picture: " + filePath);
            }
        }

        File dir = new File(pictureDir.getPath());

        //Delete the directory from storage before removing the PictureDir
        app.media.util.FileUtils.deleteRecursively(dir);

        // The return value reflects only the store removal, not whether the files were deleted.
        return store.deletePictureDir(pictureDirKey);
    }

    @Override
    public boolean restoreDatabase(Context context, String backupPath) throws IOException {
        return store.importDatabase(context, backupPath);
    }

    /**
     * Checks whether renaming the directory keeps every path below it within
     * the path length limit.
     * @param pictureDirKey
     * @return
     */
    @Override
    public boolean fitsNewName(String pictureDirKey, String newDirName) throws Exception {
        PictureDir pictureDir = getDirectory(pictureDirKey);

        String currentDirName = new File(pictureDir.getPath()).getName();
        int currentLength = currentDirName.length();
        int newLength = newDirName.length();
        // Starting at 0 means a directory with no files only compares the name lengths.
        int maxPathLength = 0;

        List<File> files = app.media.util.FileUtils.listFilesRecursive(null, new File(pictureDir.getPath()));

        for (File file : files) {
            String path = file.getAbsolutePath();

            if (path.length() > maxPathLength) {
                maxPathLength = path.length();
            }
        }

        // Example: deepest path 240 characters, current name 5, new name 12 gives 240 - 5 + 12 =
        // 247, which fits the 255 limit.
        return (maxPathLength - currentLength + newLength) <= MAX_PATH_LENGTH;
    }

    @Override
    public boolean isPathShortEnough(File file) {
        int pathLength = file.getAbsolutePath().length();

        return pathLength <= MAX_PATH_LENGTH;
    }

    @Override
    public boolean canFitPaths(String pictureDirKey, List<File> originalPictures) throws Exception {
        PictureDir pictureDir = getDirectory(pictureDirKey);

        String path = FileUtils.getOriginalDir(pictureDir.getPath());
        String thumbsPath = FileUtils.getThumbnailDir(pictureDir.getPath());

        for (File file : originalPictures) {
            File newThumbFile = new File(thumbsPath, file.getName());
            String newThumbFilePath = newThumbFile.getAbsolutePath();

            if (newThumbFilePath.length() > MAX_PATH_LENGTH) {
                return false;
            }

            File newOriginalFile = new File(path, file.getName());
            String newOriginalPath = newOriginalFile.getAbsolutePath();

            if (newOriginalPath.length() > MAX_PATH_LENGTH) {
                return false;
            }
        }

        return true;
    }

    /**
     * Adds a picture to the manager
     * @param pictureDirPath the path to the picture directory
     * @param pictureFile media file
     * @param toLastModified tells whether to set the picture date to the date the picture was last modified
     * @param maxWidth
     * @param maxHeight
     */
    @Override
    public boolean addPicture(String pictureDirPath, File pictureFile, boolean toLastModified,
                              int maxWidth, int maxHeight) throws Exception {

        Date date;

        if (toLastModified) {
            // File.lastModified returns 0 for a missing or unreadable file, which gives a date at
            // the epoch.
            date = new Date(pictureFile.lastModified());
        } else {
            date = new Date();
        }

        Picture picture = createPicture(pictureDirPath, pictureFile.getName(), date.getTime());

        savePicture(picture);

        savePictureFiles(pictureDirPath, pictureFile, maxWidth, maxHeight);

        return true;
    }

    /**
     * Renames a picture directory, unless the new name is already taken by
     * another picture directory or the folder cannot be renamed on disk.
     * @param pictureDir
     * @param newDirName
     * @throws Exception
     */
    @Override
    public PictureDir renameDirectory(PictureDir pictureDir, String newDirName) throws Exception {
        String oldDirectoryPath = pictureDir.getPath();
        String currentDirName = new File(oldDirectoryPath).getName();
        // Only the last segment changes: /x/old with "new" gives /x/new.
        String newDirectoryPath = new File(new File(oldDirectoryPath).getParentFile().getAbsolutePath(), newDirName).getAbsolutePath();

        if (isNameTaken(pictureDir, newDirName)) {
            throw new ResourceException(R.string.picture_directory_does_already_exist);
        } else {
            File oldDirectory = new File(oldDirectoryPath);
            File newDirectory = new File(newDirectoryPath);
            if (!oldDirectory.renameTo(newDirectory)) {
                throw new ResourceException(R.string.unexpected_error_occurred);
            }

            //Update paths of the directory and its subdirectories
            updatePathsRecursively(oldDirectoryPath, oldDirectoryPath, newDirectoryPath);
        }

        return pictureDir;
    }

    /**
     * Recursively checks paths from root parent going downwards to the leaves. Updates
     * the paths of the leaves first and then replaces paths of parent folders
     *
     */
    private void updatePathsRecursively(String oldDirectoryPath, String originalOldDirPath, String originalNewDirPath) throws Exception {

        List<PictureDir> pictureDirs = getSubdirectories(oldDirectoryPath);

        for (PictureDir subdir : pictureDirs) {
            updatePathsRecursively(subdir.getPath(), originalOldDirPath, originalNewDirPath);
            replacePathPrefix(originalOldDirPath, originalNewDirPath, subdir);
        }

        PictureDir matchingPictureDir = findDirectory(oldDirectoryPath);

        replacePathPrefix(originalOldDirPath, originalNewDirPath, matchingPictureDir);
    }

    /**
     * Retrieves subdirectories of the parent directory specificed by prefix
     *
     * @param prefix
     * @return
     */
    @Override
    public List<PictureDir> getSubdirectories(String prefix) throws Exception {
        List<PictureDir> pictureDirs = getAllDirectories();
        List<PictureDir> matchingPictureDirs = new ArrayList<PictureDir>();

        for (PictureDir dir : pictureDirs) {
            // getAbsoluteFile resolves a relative stored path against the working directory before
            // its parent is taken.
            String parentPath = new File(dir.getPath()).getAbsoluteFile().getParent();

            if (prefix.equals(parentPath)) {
                matchingPictureDirs.add(dir);
            }
        }

        return  matchingPictureDirs;
    }

    /**
     * Replaces a prefix from the old string with a given new string.
     * @param oldPrefix
     * @param newPrefix
     * @param pictureDir
     * @throws Exception
     */
    private void replacePathPrefix(String oldPrefix, String newPrefix, PictureDir pictureDir) throws Exception {
        String pictureDirPath = pictureDir.getPath();

        // String.replace swaps every occurrence of oldPrefix in the path, not only a leading one.
        String renamedPath = pictureDirPath.replace(oldPrefix, newPrefix);

        pictureDir.setPath(renamedPath);

        // Each call is written to the store at once, with no batching across the recursive walk.
        store.updatePictureDir(pictureDir);
    }

    /**
     * Inserts the picture directory when it has no pk key yet, otherwise
     * updates it.
     * @param pictureDir directory to save
     * @throws Exception
     */
    @Override
    public PictureDir saveDirectory(PictureDir pictureDir) throws Exception {
        if (pictureDir.getPkKey() == null) {

            PictureDir matchingPictureDir = findDirectory(pictureDir.getPath());

            if (matchingPictureDir != null) {
                throw new ResourceException(R.string.picture_directory_does_already_exist);
            }

            // The .nomedia files are prepared before the insert, so if preparing either one
            // throws, no record is stored.
            ensureNoMedia(FileUtils.getOriginalDir(pictureDir.getPath()));
            ensureNoMedia(FileUtils.getThumbnailDir(pictureDir.getPath()));
            pictureDir.setPkKey(UUID.randomUUID().toString());
            store.insertPictureDir(pictureDir);
        } else {
            // isNameTaken reloads the stored copy by key and compares its name with the last
            // segment of the new path.
            if (isNameTaken(pictureDir, new File(pictureDir.getPath()).getName())) {
                throw new ResourceException(R.string.picture_directory_does_already_exist);
            } else {
                store.updatePictureDir(pictureDir);
            }
        }

        return pictureDir;
    }

    /**
     * The result of prepareFile is returned, but both callers ignore it.
     */
    private boolean ensureNoMedia(String directoryPath) throws Exception {
        File nomediaFile = new File(directoryPath, NOMEDIA_FILENAME);

        return FileUtils.prepareFile(App.getAppContext(), nomediaFile.getAbsolutePath());
    }

    /**
     * Tests whether the name differs from the stored directory's current name
     * and is already used by a picture directory.
     * @param pictureDir
     * @param name
     */
    private boolean isNameTaken(PictureDir pictureDir, String name) throws Exception{
        PictureDir matchingPictureDir = getDirectory(pictureDir.getPkKey());

        if (!hasDifferentName(matchingPictureDir, name)) {
            return false;
        } else if (hasConflictingDirectory(matchingPictureDir, name)) {
            return true;
        }

        return false;
    }

    @Override
    public List<String> getChildDirNames(String parent) throws Exception {
        List<PictureDir> pictureDirs = getAllDirectories();
        List<String> matchingDirNames = new ArrayList<String>();

        for (PictureDir pictureDir : pictureDirs) {
            if (isSubdirectoryOf(parent, pictureDir)) {
                addChildDirName(parent, matchingDirNames, pictureDir);
            }
        }

        return matchingDirNames;
    }

    private boolean isSubdirectoryOf(String parent, PictureDir pictureDir) {
        // A case-insensitive match of the paths below parent, which excludes the parent path itself
        // and a sibling whose name only starts with the parent's.
        return !pictureDir.getPath().toLowerCase().equals(parent.toLowerCase()) && pictureDir.getPath().toLowerCase().startsWith(parent.toLowerCase() + "/");
    }

    private void addChildDirName(String parent, List<String> matchingDirNames, PictureDir pictureDir) {
        // Strips "parent/" and keeps the text up to the next '/', so only the first level below
        // parent is kept. Assumes '/' as separator.
        String directory = pictureDir.getPath().replace(parent + "/", "");

        if (directory.contains("/")) {
            directory = directory.substring(0, directory.indexOf('/'));
        }

        if (!containsIgnoreCase(matchingDirNames, directory)) {
            matchingDirNames.add(directory);
        }
    }

    /**
     * Does a linear scan and does not stop at the first match. True if any name is equal ignoring
     * case.
     */
    private boolean containsIgnoreCase(List<String> dirNames, String dirName) {
        boolean contains = false;

        for (String name : dirNames) {
            if (name.toLowerCase().equals(dirName.toLowerCase())) {
                contains = true;
            }
        }

        return contains;
    }

    @Override
    public List<Picture> getPictures(String pictureDirKey) throws Exception {
        List<Picture> pictures = store.getPicturesInDirectory(pictureDirKey);

        return sortByDateDesc(pictures);
    }

    @Override
    public Picture findPicture(String pictureKey, String pictureDirKey) throws Exception {
        List<Picture> pictures = store.getPicturesInDirectory(pictureDirKey);

        for (Picture picture : pictures) {
            if (picture.getPkKey().equals(pictureKey)) {
                return picture;
            }
        }

        return null;
    }

    /**
     * Sorts picures in descending order (newest on top)
     * @param pictures
     * @return
     */
    private List<Picture> sortByDateDesc(List<Picture> pictures) {
        if (pictures.size() == 0) {
            return pictures;
        }

        List<Picture> sortedPictures = new ArrayList<Picture>();

        sortedPictures.add(pictures.get(0));

        for (int i=1; i < pictures.size(); i++) {

            Picture picture = pictures.get(i);

            boolean isSaved = false;

            for (int j=0; j < sortedPictures.size(); j++) {

                Picture currentSortedPicture = sortedPictures.get(j);

                // before is strict, so a picture with an equal date goes after the entries already
                // there, and the reversal then flips such ties.
                if (picture.getModificationDate().before(currentSortedPicture.getModificationDate())) {
                    isSaved = true;
                    sortedPictures.add(j, picture);
                    break;
                }
            }

            if (isSaved == false) {
                sortedPictures.add(picture);
            }
        }

        //Sorted oldest first, so must reverse!
        Collections.reverse(sortedPictures);

        return sortedPictures;
    }

    @Override
    public boolean removePicture(String pictureKey, String pictureDirKey) throws Exception {
        Picture picture = findPicture(pictureKey, pictureDirKey);

        store.removePictureFromDirectory(picture.getPkKey(), picture.getPictureDir().getPkKey());

        deleteBothCopies(picture.getPictureDir().getPath(), picture.getFileName());

        return store.deletePicture(picture.getPkKey());
    }

    @Override
    public Picture savePicture(Picture picture) throws Exception {
        if (picture.getPkKey() == null) {
            picture.setPkKey(UUID.randomUUID().toString());
            store.insertPicture(picture);
        } else {
            store.updatePicture(picture);
        }

        linkToDirectoryIfNeeded(picture);

        return picture;
    }

    /**
     * Links the picture to its directory unless that link is stored already. Reads the picture's
     * directory key, so getPictureDir must not be null here.
     */
    private void linkToDirectoryIfNeeded(Picture picture) throws Exception {
        String pictureKey = picture.getPkKey();
        String pictureDirKey = picture.getPictureDir().getPkKey();

        if (!isInDirectory(pictureKey, pictureDirKey)) {
            //the link gets a uuid as its own key
            linkToDirectory(pictureKey, pictureDirKey);
        }
    }

    private boolean linkToDirectory(String pictureKey, String pictureDirKey) throws Exception {
        String uuid = UUID.randomUUID().toString();

        return store.addPictureToDirectory(uuid, pictureKey, pictureDirKey);
    }

    private boolean isInDirectory(String pictureKey, String pictureDirKey) throws Exception {
        return store.isPictureInDirectory(pictureKey, pictureDirKey);
    }

    @Override
    public boolean movePictureTo(Picture picture, String newDirectoryPath) throws Exception {
        // The source paths are captured before setPictureDir replaces the directory, because the
        // old location is needed for the copy and the deletion.
        String oldDirPath = picture.getPictureDir().getPath();
        File oldPictureFile = new File(FileUtils.getOriginalDir(picture.getPictureDir().getPath()), picture.getFileName());
        File oldThumbnailFile = new File(FileUtils.getThumbnailDir(picture.getPictureDir().getPath()), picture.getFileName());

        //remove the picture from its current directory
        store.removePictureFromDirectory(picture.getPkKey(), picture.getPictureDir().getPkKey());

        PictureDir newPictureDir = store.findPictureDirByPath(newDirectoryPath);

        //assign the picture to the target directory
        picture.setPictureDir(newPictureDir);

        savePicture(picture);

        // Copy comes before deleting the old files, so an exception while copying leaves the
        // originals in place.
        copyPictureFiles(newPictureDir.getPath(), oldPictureFile, oldThumbnailFile);

        deleteBothCopies(oldDirPath, picture.getFileName());

        return true;
    }

    @Override
    public boolean removePictureFiles(Picture picture) throws Exception {
        store.removePictureFromDirectory(picture.getPkKey(), picture.getPictureDir().getPkKey());

        deleteBothCopies(picture.getPictureDir().getPath(), picture.getFileName());

        return store.deletePicture(picture.getPkKey());
    }

    /**
     * Creates the target directory only when it is missing, since mkdirs also returns false for a
     * directory that already exists.
     */
    private void copyPictureFiles(String pictureDir, File oldPictureFile, File oldThumbnailFile) throws Exception {
        File pictureDirFile = new File(pictureDir);

        if (!pictureDirFile.exists()) {
            boolean isCreated = pictureDirFile.mkdirs();

            if (!isCreated) {
                throw new Exception("Could not create directory: " + pictureDirFile.getAbsolutePath());
            }
        }

        Log.e("Test", "Testing: originalPicture:" + oldPictureFile.getAbsolutePath());
        copyOriginalFile(pictureDir, oldPictureFile);

        Log.e("Test", "Testing: thumbnail:" + oldThumbnailFile.getAbsolutePath());
        copyThumbnailFile(pictureDir, oldThumbnailFile);
    }

    /**
     * Copies the original picture into the original directory of the target path.
     *
     * @param targetPath
     * @param sourceFile
     */
    private boolean copyOriginalFile(String targetPath, File sourceFile) throws ResourceException, IOException {
        String destPath = FileUtils.getOriginalDir(targetPath);
        File destFile = new File(destPath, sourceFile.getName());

        return app.media.util.FileUtils.copyFile(App.getAppContext(), sourceFile, destFile);
    }

    /**
     * Copies the thumbnail into the thumbnail directory of the target path.
     *
     * @param targetPath
     * @param sourceFile
     */
    private boolean copyThumbnailFile(String targetPath, File sourceFile) throws ResourceException, IOException {
        String destPath = FileUtils.getThumbnailDir(targetPath);
        File destFile = new File(destPath, sourceFile.getName());

        return app.media.util.FileUtils.copyFile(App.getAppContext(), sourceFile, destFile);
    }

    /**
     * Sets only file name, date and directory. The pk key is assigned later by savePicture.
     */
    private Picture createPicture(String pictureDirPath, String pictureFilename, long lastModified) throws Exception {
        Picture picture = new Picture();
        picture.setFileName(pictureFilename);
        picture.setModificationDate(new Date(lastModified));
        picture.setPictureDir(findDirectory(pictureDirPath));

        return picture;
    }

    /**
     * Copies the picture into the original directory of the target path
     * @param targetPath the path where the picture will be saved
     * @param sourceFile the file that will be saved
     */
    private boolean copyOriginalPicture(String targetPath, File sourceFile) throws ResourceException, IOException {
        String destPath = FileUtils.getOriginalDir(targetPath);
        File destFile = new File(destPath, sourceFile.getName());

        return app.media.util.FileUtils.copyFile(App.getAppContext(), sourceFile, destFile);
    }

    /**
     * Copies the original picture and creates a scaled thumbnail of it.
     *
     * @param targetPath
     * @param pictureFile
     * @param maxWidth
     */
    private void savePictureFiles(String targetPath, File pictureFile,
                                     int maxWidth, int maxHeight) throws Exception {

        File dirFile = new File(targetPath);

        //ensure main picture directory is created
        if (dirFile.exists() == false) {
            boolean isDirsCreated = dirFile.mkdirs();

            if (!isDirsCreated) {
                throw new Exception("Could not create directory: " + dirFile.getAbsolutePath());
            }
        }

        copyOriginalPicture(targetPath, pictureFile);

        saveScaledThumbnail(targetPath, pictureFile, maxWidth, maxHeight);
    }

    private boolean saveScaledThumbnail(String targetPath, File sourceFile,
                                        int maxWidth, int maxHeight) throws Exception {

        Bitmap bitmap = BitmapUtils.decodeSampled(sourceFile.getAbsolutePath(), maxWidth, maxHeight);

        // correct bitmap orientation to match EXIF orientation
        bitmap  = BitmapUtils.rotateByExif(bitmap, sourceFile.getAbsolutePath());

        String path = FileUtils.getThumbnailDir(targetPath);
        // The thumbnail keeps the source file name. createPicture sets the file name to that name,
        // and deleteThumbnail builds its path from the file name.
        File targetPictureFile = new File(path, sourceFile.getName());

        return FileUtils.saveBitmapToFile(App.getAppContext(), targetPictureFile.getAbsolutePath(), bitmap);
    }

    /**
     * Tells whether the given name differs from the current name of the
     * picture directory.
     *
     * @param pictureDir
     * @param newName
     * @return
     */
    private boolean hasDifferentName(PictureDir pictureDir, String newName) {
        String oldName = new File(pictureDir.getPath()).getName();

        return !oldName.equals(newName);
    }

    /**
     * The original is deleted before the thumbnail. Both results are ignored, and an exception
     * from the first skips the second.
     */
    private void deleteBothCopies(String targetPath, String filename) throws Exception {
        deleteOriginal(targetPath, filename);

        deleteThumbnail(targetPath, filename);
    }

    private boolean deleteOriginal(String pictureDirPath, String filename) throws Exception {
        String originalDir = FileUtils.getOriginalDir(pictureDirPath);
        File file = new File(originalDir, filename);

        return FileUtils.deleteFile(App.getAppContext(), file.getAbsolutePath());
    }

    private boolean deleteThumbnail(String pictureDirPath, String filename) throws Exception {
        String thumbDir = FileUtils.getThumbnailDir(pictureDirPath);
        File file = new File(thumbDir, filename);

        return FileUtils.deleteFile(App.getAppContext(), file.getAbsolutePath());
    }

}
