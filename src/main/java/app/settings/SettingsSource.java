package app.settings;

/**
 * Settings that a screen reads through an instance.
 */
public interface SettingsSource {
    boolean isSortAscending();
}
