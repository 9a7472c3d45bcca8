/*
 * Copies picture and album (directory) fields between the Picture/PictureDir models and the
 * VPicture/VPictureDir transfer objects, in both directions. Each picture copy first makes sure
 * the target has a nested directory object, then hands off to the matching directory copy, so one
 * call moves a picture together with its album.
 */
package app.db.mapper;

import app.model.Picture;
import app.model.PictureDir;

import nerenaapps.com.pictexter.sl.dto.VPicture;
import nerenaapps.com.pictexter.sl.dto.VPictureDir;

public class PictureMapper {

	public static void copyToPicture(VPicture vPicture, Picture picture) {
		picture.setPkKey(vPicture.getPk_key());
		picture.setFileName(vPicture.getFileName());
		picture.setDescription(vPicture.getDescription());
		picture.setModificationDate(vPicture.getModificationDate());
		// A target with no directory gets a fresh PictureDir, so the nested copy below has
		// something to write into; an existing one is updated in place.
		if (picture.getPictureDir() == null) {
			picture.setPictureDir(new PictureDir());
		}
		copyToPictureDir(vPicture.getFk_pictureDir(), picture.getPictureDir());
	}

	public static void copyToPictureDir(VPictureDir vPictureDir, PictureDir picDir) {
		// A null key leaves the target's existing key as it is, so copying an unsaved transfer
		// object onto a stored directory keeps that directory's key.
		if (vPictureDir.getPk_key() != null) {
			picDir.setPkKey(vPictureDir.getPk_key());
		}
		picDir.setPath(vPictureDir.getPath());
		picDir.setModificationDate(vPictureDir.getDate());
		// enabled is taken from isDateSet and hidden from isModel; copyToVPictureDir maps them
		// back the same way, so a round trip keeps both flags.
		picDir.setEnabled(vPictureDir.isDateSet());
		picDir.setHidden(vPictureDir.isModel());
		picDir.setOrderIndex(vPictureDir.getOrderIndex());
	}

	public static void copyToVPicture(Picture picture, VPicture vPicture) {
		vPicture.setPk_key(picture.getPkKey());
		vPicture.setFileName(picture.getFileName());
		vPicture.setDescription(picture.getDescription());
		vPicture.setModificationDate(picture.getModificationDate());
		if (vPicture.getFk_pictureDir() == null) {
			vPicture.setFk_pictureDir(new VPictureDir());
		}
		copyToVPictureDir(picture.getPictureDir(), vPicture.getFk_pictureDir());
	}

	public static void copyToVPictureDir(PictureDir picDir, VPictureDir vPictureDir) {
		// Unlike the reverse copy, the key is always written here, null included.
		vPictureDir.setPk_key(picDir.getPkKey());
		vPictureDir.setPath(picDir.getPath());
		vPictureDir.setDate(picDir.getModificationDate());
		vPictureDir.setIsModel(picDir.isHidden());
		vPictureDir.setDateSet(picDir.isEnabled());
		vPictureDir.setOrderIndex(picDir.getOrderIndex());
	}
}
