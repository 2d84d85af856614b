package com.ralnono.lbs.map.utils.css;

/**
 * One "property: value" declaration of a CSS style
 */
public class CssDeclaration {

    private final String property;
    private final String value;

    /**
     * @param aProperty the trimmed property name
     * @param aValue the trimmed value
     */
    public CssDeclaration(String aProperty, String aValue) {
        property = aProperty;
        value = aValue;
    }

    /**
     * @return the property name
     */
    public String getProperty() {
        return property;
    }

    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }
}
