/*
 * Adapter between callers that work with VPicture and VPictureDir and the service that works with
 * Picture and PictureDir. Lookups map the service result into a new DTO; writes first map the DTO
 * into a new or freshly loaded model object, and the saves return the stored result mapped back.
 * Lists keep the service's order, and an empty service list gives an empty list.
 */
package app.repository;

import android.content.Context;

import com.nerenaapps.picno.R;

import app.exception.ResourceException;
import app.picture.manager.PictureService;
import app.model.Picture;
import app.model.PictureDir;
import app.db.mapper.PictureMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nerenaapps.com.pictexter.sl.dto.VPicture;
import nerenaapps.com.pictexter.sl.dto.VPictureDir;

/**
 * Converts between model objects and DTOs with PictureMapper and forwards each call to one
 * PictureService method. Boolean methods return that method's result unchanged.
 */
public class DefaultPictureRepository implements PictureRepository {

    /**
     * Set once in the constructor; every method goes through it.
     */
    private PictureService dataSource;

    public DefaultPictureRepository(PictureService dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Maps the directory with this key into a new DTO; unlike findPictureDir it does not check for
     * a missing directory before mapping.
     */
    @Override
    public VPictureDir getPictureDir(String pictureDirKey) throws Exception {
        PictureDir oePictureDir = dataSource.getDirectory(pictureDirKey);

        VPictureDir vPictureDir = new VPictureDir();
        PictureMapper.copyToVPictureDir(oePictureDir, vPictureDir);
        return vPictureDir;
    }

    @Override
    public boolean backupDatabase(Context context, String backupPath) throws IOException {
        return dataSource.backupDatabase(context, backupPath);
    }

    @Override
    public VPictureDir findPictureDir(String path) throws Exception {
        PictureDir oePictureDir = dataSource.findDirectory(path);

        // A null from the service means no directory is stored for that path, and it reaches the
        // caller as null rather than as an empty DTO.
        if(oePictureDir == null)
            return null;
        else{
            VPictureDir vPictureDir = new VPictureDir();

            PictureMapper.copyToVPictureDir(oePictureDir, vPictureDir);
            return vPictureDir;
        }
    }

    @Override
    public boolean deletePictureDir(String pictureDirKey) throws Exception {
        return dataSource.deleteDirectory(pictureDirKey);
    }

    @Override
    public boolean restoreDatabase(Context context, String backupPath) throws IOException {
        return dataSource.restoreDatabase(context, backupPath);
    }

    @Override
    public List<VPicture> getPictures(String pictureDirKey) throws Exception {
        List<Picture> peOePictures = dataSource.getPictures(pictureDirKey);

        List<VPicture> peVPictures = new ArrayList<>();

        // One new VPicture per model picture, appended in the service's order.
        for(Picture oePicture : peOePictures){
            VPicture vPicture = new VPicture();
            PictureMapper.copyToVPicture(oePicture, vPicture);
            peVPictures.add(vPicture);
        }

        return peVPictures;
    }

    /**
     * Removes by key within a directory, while deletePicture below goes through removePictureFiles
     * with a model built from the whole DTO.
     */
    @Override
    public boolean removePicture(String pictureKey, String pictureDirKey) throws Exception {
        return dataSource.removePicture(pictureKey, pictureDirKey);
    }

    @Override
    public List<VPictureDir> getPictureDirs(String path) throws Exception {
        List<PictureDir> peOePictureDirs = dataSource.getSubdirectories(path);

        List<VPictureDir> peVPictureDirs = new ArrayList<>();

        for(PictureDir oePictureDir : peOePictureDirs){
            VPictureDir vPictureDir = new VPictureDir();
            PictureMapper.copyToVPictureDir(oePictureDir, vPictureDir);
            peVPictureDirs.add(vPictureDir);
        }

        return peVPictureDirs;
    }

    @Override
    public boolean canFitPaths(String pictureDirKey, List<File> files) throws Exception {
        return dataSource.canFitPaths(pictureDirKey, files);
    }

    @Override
    public boolean addPicture(String pictureDirPath, File srcFile, boolean toLastModified, int maxWidth, int maxHeight) throws Exception {
        return dataSource.addPicture(pictureDirPath, srcFile, toLastModified, maxWidth, maxHeight);
    }

    @Override
    public boolean fitsNewName(String pictureDirKey, String newName) throws Exception {
        return this.dataSource.fitsNewName(pictureDirKey, newName);
    }

    @Override
    public boolean isPathShortEnough(File file) {
        return this.dataSource.isPathShortEnough(file);
    }

    @Override
    public VPicture getPicture(String pictureKey, String pictureDirKey) throws Exception {
        Picture oePicture = dataSource.findPicture(pictureKey, pictureDirKey);

        VPicture vPicture = new VPicture();
        PictureMapper.copyToVPicture(oePicture, vPicture);
        return vPicture;
    }

    @Override
    public List<String> getChildDirNames(String path) throws Exception {
        return this.dataSource.getChildDirNames(path);
    }

    @Override
    public boolean movePicture(VPicture vPicture, String pictureDirPath) throws Exception {
        // The service receives only the fields PictureMapper copies from the DTO into a new
        // Picture, plus the target directory path.
        Picture oePicture = new Picture();
        PictureMapper.copyToPicture(vPicture, oePicture);
        return dataSource.movePictureTo(oePicture, pictureDirPath);
    }

    @Override
    public VPictureDir savePictureDir(VPictureDir vPictureDir) throws Exception {
        PictureDir oePictureDir;

        // A non-null key means update: the stored directory is loaded first, so fields the mapper
        // does not set keep their stored values; a null key starts a new directory.
        if(vPictureDir.getPk_key() != null){
            // Update picture dir
            oePictureDir = dataSource.getDirectory(vPictureDir.getPk_key());

            // An unknown key fails with a ResourceException holding a string resource id instead
            // of creating a directory.
            if(oePictureDir == null)
                throw new ResourceException(R.string.picture_dir_with_that_key_does_not_exist);

        } else
            oePictureDir = new PictureDir();

        PictureMapper.copyToPictureDir(vPictureDir, oePictureDir);

        // The object returned by the service, not the one passed in, is what gets mapped back, so
        // values the service sets reach the caller.
        PictureDir peOePictureDir = dataSource.saveDirectory(oePictureDir);

        VPictureDir peVPictureDir = new VPictureDir();

        PictureMapper.copyToVPictureDir(peOePictureDir, peVPictureDir);

        return peVPictureDir;
    }

    @Override
    public boolean deletePicture(VPicture vPicture) throws Exception {
        Picture oePicture = new Picture();
        PictureMapper.copyToPicture(vPicture, oePicture);
        return dataSource.removePictureFiles(oePicture);
    }

    @Override
    public VPicture updatePicture(VPicture vPicture) throws Exception {
        Picture oePicture = new Picture();
        PictureMapper.copyToPicture(vPicture, oePicture);

        // The result comes from the saved model returned by savePicture, not from the DTO passed
        // in.
        Picture savedOePicture = dataSource.savePicture(oePicture);

        VPicture savedVPicture = new VPicture();
        PictureMapper.copyToVPicture(savedOePicture, savedVPicture);
        return savedVPicture;
    }

    @Override
    public VPictureDir savePictureDirNamed(VPictureDir vPictureDir, String displayName) throws Exception {
        PictureDir oePictureDir;

        // Same lookup as savePictureDir: update an existing directory by key or start from a new
        // one, failing on an unknown key.
        if(vPictureDir.getPk_key() != null){
            // Update picture dir
            oePictureDir = this.dataSource.getDirectory(vPictureDir.getPk_key());

            if(oePictureDir == null)
                throw new ResourceException(R.string.picture_dir_with_that_key_does_not_exist);
        } else {
            oePictureDir = new PictureDir();
        }

        PictureMapper.copyToPictureDir(vPictureDir, oePictureDir);

        // The rename goes through renameDirectory with the display name instead of saveDirectory.
        PictureDir updatedOePictDir = this.dataSource.renameDirectory(oePictureDir, displayName);

        VPictureDir updatedVPictDir = new VPictureDir();
        PictureMapper.copyToVPictureDir(updatedOePictDir, updatedVPictDir);

        return updatedVPictDir;
    }
}
