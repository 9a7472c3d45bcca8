/*
 * Reads and writes user settings in one private SharedPreferences file, opened through the
 * application context on every call. Most accessors are static; only the sort-order pair are
 * instance methods, and isSortAscending implements SettingsSource. Each setter commits
 * synchronously, so a value is written before the setter returns.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import app.media.util.FileUtils;

import nerenaapps.com.pictexter.app.App;

public class SettingsStore implements SettingsSource {

    private final Context context;

    /**
     * Name of the preferences file; renaming it makes every setting read back as its default.
     */
    private static String prefsName = "SettingsPicnoData";

    public SettingsStore(Context context){
        this.context = context;
    }

    /**
     * Falls back to the app's external Pictures directory when no directory has been chosen.
     */
    public static String getChosenDirectory() {
        SharedPreferences settings = App.getAppContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return settings.getString("CHOSEN_DIRECTORY", FileUtils.getExternalFilesDir(App.getAppContext(),
                Environment.DIRECTORY_PICTURES).getAbsolutePath());
    }

    /**
     * -1 means no size has been saved yet.
     */
    public static int getItemSize() {
        SharedPreferences settings = App.getAppContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return settings.getInt("ITEM_SIZE", -1);
    }

    public static void setChosenDirectory(String chosenDirectory) {
        SharedPreferences settings = App.getAppContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("CHOSEN_DIRECTORY", chosenDirectory);
        // commit writes on the calling thread and blocks until it is done.
        editor.commit();
    }

    public static void setItemSize(int itemSize) {
        SharedPreferences settings = App.getAppContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("ITEM_SIZE", itemSize);
        editor.commit();
    }

    public static void setCreatorInfoShown(boolean shown) {
        SharedPreferences settings = App.getAppContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("SHOW_INFO_THAT_CREATOR_CAN_NOT_BE_HELD_RESPONSIBLE_WHEN_USING_APP", shown);
        editor.commit();
    }

    /**
     * Reads true until a value has been stored with setCreatorInfoShown.
     */
    public static boolean isCreatorInfoShown() {
        SharedPreferences settings = App.getAppContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return settings.getBoolean("SHOW_INFO_THAT_CREATOR_CAN_NOT_BE_HELD_RESPONSIBLE_WHEN_USING_APP", true);
    }

    /**
     * Defaults to ascending when nothing has been stored.
     */
    @Override
    public boolean isSortAscending() {
        SharedPreferences settings = App.getAppContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return settings.getBoolean("SORT_EVENTS_ALPHABETICALLY_IN_ASCENDING_ORDER", true);
    }

    public void setSortAscending(boolean sortAscending) {
        SharedPreferences settings = App.getAppContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("SORT_EVENTS_ALPHABETICALLY_IN_ASCENDING_ORDER", sortAscending);
        editor.commit();
    }
}
