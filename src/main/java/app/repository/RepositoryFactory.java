/*
 * Builds a new, unshared repository on each call: a SqlitePictureStore on the application context,
 * wrapped in PictureManager, wrapped in DefaultPictureRepository.
 */
package app.repository;

import app.picture.manager.PictureManager;
import app.storage.picture.SqlitePictureStore;

import nerenaapps.com.pictexter.app.App;

public class RepositoryFactory {

    public static PictureRepository createPictureRepository(){
        SqlitePictureStore sqlitePictureStore = new SqlitePictureStore(App.getAppContext());
        PictureManager pictureService = new PictureManager(sqlitePictureStore);
        return new DefaultPictureRepository(pictureService);
    }

}
