package com.obvito.pics.app;

/**
 * On/off answers for screens that show optional parts.
 */
public class FeatureSwitch {

    /**
     * Search entries are shown when config "search.open" allows search (the default).
     */
    public static boolean isSearchEnabled() {
        return AppConfig.isSearchOpen();
    }

    /**
     * No config key switches hot responses, so they are shown whenever a comment carries them.
     */
    public static boolean isHotResponseEnabled() {
        return true;
    }
}
