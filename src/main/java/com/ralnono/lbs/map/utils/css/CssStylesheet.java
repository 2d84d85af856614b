package com.ralnono.lbs.map.utils.css;

import java.util.HashMap;

/**
 * The styles of a CSS file
 */
public class CssStylesheet {

    private final HashMap<String, CssStyle> styles = new HashMap<String, CssStyle>();

    /**
     * @return the styles keyed by their trimmed selector text
     */
    public HashMap<String, CssStyle> getStyles() {
        return styles;
    }
}
