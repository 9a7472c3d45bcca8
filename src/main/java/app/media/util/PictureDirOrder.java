package app.media.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import nerenaapps.com.pictexter.sl.dto.VPictureDir;

/**
 * Order numbers of albums: an album's order number is its position in the list, from 0.
 */
public class PictureDirOrder {

    public static void assignOrderIndices(List<VPictureDir> dirs) {
        for (int i = 0; i < dirs.size(); i++) {
            dirs.get(i).setOrderIndex(i);
        }
    }

    public static void sortByOrderIndex(List<VPictureDir> dirs) {
        Collections.sort(dirs, new Comparator<VPictureDir>() {
            public int compare(VPictureDir d1, VPictureDir d2) {
                return d1.getOrderIndex().compareTo(d2.getOrderIndex());
            }
        });
    }
}
