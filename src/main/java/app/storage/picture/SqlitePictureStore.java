/*
 * Implements the picture store on SQLite across three tables: pictures, picture_dirs, and
 * picture_dir_to_picture_relation, which pairs a picture key with a directory key. Each method
 * other than export and import takes the shared database from the DatabaseManager singleton, runs
 * one query or compiled statement with bound parameters, and releases the database in a finally
 * block. Rows become model objects through readPicture and readPictureDir, which read columns by
 * position. Failures are logged under DATABASE_ERROR and rethrown.
 */
package app.storage.picture;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import app.database.DatabaseHelper;
import app.database.DatabaseManager;
import app.media.util.DateUtils;
import app.model.Picture;
import app.model.PictureDir;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class SqlitePictureStore implements PictureStore {

    /**
     * Sets up the DatabaseManager singleton that every query method reaches through getInstance,
     * so a store must be constructed before any of those calls.
     */
    public SqlitePictureStore(Context context) {
        //Initialize db instance used by DatabaseManager
        DatabaseManager.initializeInstance(new DatabaseHelper(context));
    }

    /**
     * Returns null when no row has the key and throws when more than one does, so a caller gets
     * exactly one picture or none. It is public here but not declared in PictureStore.
     */
    public Picture findPictureByKey(String key) throws Exception {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        try {
            String query = "SELECT pk_pkey, description, fileName, modificationDate FROM pictures WHERE pk_pkey = ?";

            cursor = db.rawQuery(query, new String[]{key});

            if (cursor.getCount() == 0) {
                return null;
            }

            if (cursor.getCount() > 1) {
                throw new Exception("More than one occurrence was found: " + cursor.getCount());
            }

            // getCount leaves the cursor before the first row, so it must be moved before any
            // column is read.
            cursor.moveToFirst();

            return readPicture(cursor);
        } catch (Exception ex) {
            Log.e("DATABASE_ERROR", Log.getStackTraceString(ex));
            // The new exception carries only the message; the original type and stack trace
            // survive only in the log entry above.
            throw new Exception(ex.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();

            // Runs on every exit, including the early null return, so the openDatabase call above
            // is matched by exactly one close.
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Column positions 0 to 3 must follow the SELECT order pk_pkey, description, fileName,
     * modificationDate. The date is stored as text and parsed back by DateUtils.parseDate, which
     * is why this method declares ParseException.
     */
    private Picture readPicture(Cursor cursor) throws ParseException {
        Picture picture = new Picture();

        picture.setPkKey(cursor.getString(0));
        picture.setDescription(cursor.getString(1));
        picture.setFileName(cursor.getString(2));
        picture.setModificationDate(DateUtils.parseDate(cursor.getString(3)));


        return picture;
    }

    private PictureDir readPictureDir(Cursor cursor) {
        PictureDir pictureDir = new PictureDir();

        pictureDir.setPkKey(cursor.getString(0));
        pictureDir.setPath(cursor.getString(1));
        // order_index is written as text by the insert and update methods and parsed back here, so
        // 3 is stored as "3" and read as 3. A null or non-numeric value throws
        // NumberFormatException, which the caller's catch block logs and rethrows.
        pictureDir.setOrderIndex(Integer.parseInt(cursor.getString(2)));

        return pictureDir;
    }

    /**
     * Works through a fresh DatabaseHelper instead of the DatabaseManager connection and returns
     * whatever the helper reports.
     */
    @Override
    public boolean exportDatabase(Context context, String backupPath) throws IOException {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        return dbHelper.exportDatabase(backupPath);
    }

    @Override
    public PictureDir findPictureDirByKey(String key) throws Exception {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        try {
            String query = "SELECT pk_pkey, path, order_index FROM picture_dirs WHERE pk_pkey = ?";

            cursor = db.rawQuery(query, new String[]{key});

            if (cursor.getCount() == 0) {
                return null;
            }

            if (cursor.getCount() > 1) {
                throw new Exception("More than one workout was found");
            }

            cursor.moveToFirst();

            return readPictureDir(cursor);
        } catch (Exception ex) {
            Log.e("DATABASE_ERROR", Log.getStackTraceString(ex));
            throw new Exception(ex.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();

            DatabaseManager.getInstance().closeDatabase();
        }
    }

    @Override
    public PictureDir findPictureDirByPath(String path) throws Exception {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        try {
            String query = "SELECT pk_pkey, path, order_index FROM picture_dirs WHERE Upper(path) = ?";

            // Both sides are uppercased, so a stored "/sdcard/Pics" matches a lookup for
            // "/SDCARD/pics" because both compare as "/SDCARD/PICS". Two stored paths that differ
            // only in case therefore count as duplicates and make this lookup throw.
            cursor = db.rawQuery(query, new String[]{path.toUpperCase()});

            if (cursor.getCount() == 0) {
                return null;
            }

            if (cursor.getCount() > 1) {
                throw new Exception("More than one directory was found. Path: " + path + " Count: " + cursor.getCount());
            }
            cursor.moveToFirst();

            return readPictureDir(cursor);
        } catch (Exception ex) {
            Log.e("DATABASE_ERROR", Log.getStackTraceString(ex));
            throw new Exception(ex.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();

            DatabaseManager.getInstance().closeDatabase();
        }
    }

    @Override
    public boolean deletePictureDir(String key) throws Exception {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        try {
            SQLiteStatement deleteStmt = db.compileStatement("DELETE FROM picture_dirs WHERE pk_pkey = ?");
            deleteStmt.bindString(1, key);
            deleteStmt.executeUpdateDelete();
        } catch (Exception ex) {
            Log.e("DATABASE_ERROR", Log.getStackTraceString(ex));
            throw new Exception(ex.getMessage());
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }

        // True is returned whenever the statement runs without an exception, even if no row had
        // that key, because the affected-row count is not read.
        return true;

    }

    @Override
    public boolean importDatabase(Context context, String backupPath) throws IOException {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        return dbHelper.importDatabase(backupPath);
    }

    @Override
    public List<Picture> getPicturesInDirectory(String pictureDirKey) throws Exception {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        Cursor cursor = null;
        try {
            String queryPictures = "SELECT fk_picture FROM picture_dir_to_picture_relation WHERE fk_picture_dir = ?";
            cursor = db.rawQuery(queryPictures, new String[]{pictureDirKey});

            // With no links, an empty list is returned without looking up the directory.
            if (cursor.getCount() == 0) {
                return new ArrayList<>();
            }

            // Fetched once, so every picture in the returned list shares this same PictureDir
            // instance.
            PictureDir pictureDir = findPictureDirByKey(pictureDirKey);
            Picture picture;
            List<Picture> pictures = new ArrayList<>();

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Each link row triggers its own key lookup. A directory with n pictures therefore
                // costs n picture queries plus one directory query on top of the link query.
                picture = findPictureByKey(cursor.getString(0));
                picture.setPictureDir(pictureDir);
                pictures.add(picture);
                cursor.moveToNext();
            }

            return pictures;

        } catch (Exception ex) {
            Log.e("DATABASE_ERROR", Log.getStackTraceString(ex));
            throw new Exception(ex.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();

            DatabaseManager.getInstance().closeDatabase();
        }
    }

    @Override
    public PictureDir updatePictureDir(PictureDir pictureDir) throws Exception {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        try {
            SQLiteStatement updateStmt = db.compileStatement("UPDATE picture_dirs SET path=?, order_index=? WHERE pk_pkey = ?");
            updateStmt.bindString(1, pictureDir.getPath());
            // The index is bound as text, for example 7 as "7", matching the parse in
            // readPictureDir.
            updateStmt.bindString(2, Integer.toString(pictureDir.getOrderIndex()));
            updateStmt.bindString(3, pictureDir.getPkKey());
            updateStmt.executeInsert();
        } catch (Exception ex) {
            Log.e("DATABASE_ERROR", Log.getStackTraceString(ex));
            throw new Exception(ex.getMessage());
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }

        return pictureDir;
    }

    @Override
    public List<PictureDir> getAllPictureDirs() throws Exception {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        try {
            String query = "SELECT pk_pkey, path, order_index FROM picture_dirs";

            cursor = db.rawQuery(query, null);

            if (cursor.getCount() == 0) {
                return new ArrayList<>();
            }

            List<PictureDir> pictureDirs = new ArrayList<>();

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                pictureDirs.add(readPictureDir(cursor));
                cursor.moveToNext();
            }

            return pictureDirs;
        } catch (Exception ex) {
            Log.e("DATABASE_ERROR", Log.getStackTraceString(ex));
            throw new Exception(ex.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();

            DatabaseManager.getInstance().closeDatabase();
        }
    }

    @Override
    public Picture insertPicture(Picture picture) throws Exception {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        try {
            SQLiteStatement insertStmt = db.compileStatement("INSERT INTO pictures (pk_pkey, description, fileName, modificationDate) VALUES (?,?,?,?)");
            insertStmt.bindString(1, picture.getPkKey());
            // bindString rejects null, so a missing description is stored as an empty string.
            insertStmt.bindString(2, picture.getDescription() != null ? picture.getDescription(): "");
            insertStmt.bindString(3, picture.getFileName());
            // The date is stored as text. formatDate here and parseDate in readPicture must stay
            // in step, or reads of saved pictures will fail.
            insertStmt.bindString(4, DateUtils.formatDate(picture.getModificationDate()));
            insertStmt.executeInsert();
        } catch (Exception ex) {
            Log.e("DATABASE_ERROR", Log.getStackTraceString(ex));
            throw new Exception(ex.getMessage());
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }

        return picture;
    }

    @Override
    public boolean removePictureFromDirectory(String pictureKey, String pictureDirKey) throws Exception {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            SQLiteStatement deleteStmt = db.compileStatement("DELETE FROM picture_dir_to_picture_relation WHERE fk_picture = ? and fk_picture_dir = ?");
            deleteStmt.bindString(1, pictureKey);
            deleteStmt.bindString(2, pictureDirKey);
            deleteStmt.executeUpdateDelete();
        } catch (Exception ex) {
            Log.e("DATABASE_ERROR", Log.getStackTraceString(ex));
            throw new Exception(ex.getMessage());
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return true;
    }

    @Override
    public boolean isPictureInDirectory(String pictureKey, String pictureDirKey) throws Exception {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        try {
            String query = "SELECT pk_pkey FROM picture_dir_to_picture_relation WHERE fk_picture_dir = ? and fk_picture = ?";

            cursor = db.rawQuery(query, new String[]{pictureDirKey, pictureKey});

            if (cursor.getCount() == 0) {
                return false;
            }

            if (cursor.getCount() > 1) {
                throw new Exception("More than one occurrence was found: " + cursor.getCount());
            }
        } catch (Exception ex) {
            Log.e("DATABASE_ERROR", Log.getStackTraceString(ex));
            throw new Exception(ex.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();

            DatabaseManager.getInstance().closeDatabase();
        }

        // Reached only when exactly one link row matched.
        return true;
    }


    @Override
    public PictureDir insertPictureDir(PictureDir pictureDir) throws Exception {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        try {
            SQLiteStatement insertStmt = db.compileStatement("INSERT INTO picture_dirs (pk_pkey, path, order_index) VALUES (?,?,?)");
            insertStmt.bindString(1, pictureDir.getPkKey());
            insertStmt.bindString(2, pictureDir.getPath());
            insertStmt.bindString(3, Integer.toString(pictureDir.getOrderIndex()));
            insertStmt.executeInsert();
        } catch (Exception ex) {
            Log.e("DATABASE_ERROR", Log.getStackTraceString(ex));
            throw new Exception(ex.getMessage());
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }

        return pictureDir;
    }

    @Override
    public boolean addPictureToDirectory(String pk_key, String pictureKey, String pictureDirKey) throws Exception {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            SQLiteStatement insertRelStmt = db.compileStatement("INSERT INTO picture_dir_to_picture_relation (pk_pkey, fk_picture_dir, fk_picture) VALUES (?,?,?)");
            insertRelStmt.bindString(1, pk_key);
            insertRelStmt.bindString(2, pictureDirKey);
            insertRelStmt.bindString(3, pictureKey);
            insertRelStmt.executeInsert();
        } catch (Exception ex) {
            Log.e("DATABASE_ERROR", Log.getStackTraceString(ex));
            throw new Exception(ex.getMessage());
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return true;
    }

    @Override
    public boolean deletePicture(String pictureKey) throws Exception {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            SQLiteStatement deleteStmt = db.compileStatement("DELETE FROM pictures WHERE pk_pkey = ?");
            deleteStmt.bindString(1, pictureKey);
            deleteStmt.executeUpdateDelete();
        } catch (Exception ex) {
            Log.e("DATABASE_ERROR", Log.getStackTraceString(ex));
            throw new Exception(ex.getMessage());
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return true;
    }

    @Override
    public Picture updatePicture(Picture picture) throws Exception {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        try {
            SQLiteStatement updateStmt = db.compileStatement("UPDATE pictures SET description=?, fileName=?, modificationDate=? WHERE pk_pkey = ?");
            updateStmt.bindString(1, picture.getDescription() != null ? picture.getDescription() : "");
            updateStmt.bindString(2, picture.getFileName());
            updateStmt.bindString(3, DateUtils.formatDate(picture.getModificationDate()));
            updateStmt.bindString(4, picture.getPkKey());
            updateStmt.executeInsert();
        } catch (Exception ex) {
            Log.e("DATABASE_ERROR", Log.getStackTraceString(ex));
            throw new Exception(ex.getMessage());
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }

        return picture;
    }
}
