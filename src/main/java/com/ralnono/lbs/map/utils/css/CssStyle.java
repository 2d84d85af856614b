package com.ralnono.lbs.map.utils.css;

import java.util.ArrayList;
import java.util.List;

/**
 * The declarations of one CSS selector
 */
public class CssStyle {

    private final List<CssDeclaration> declarations = new ArrayList<CssDeclaration>();

    /**
     * @return the declarations, in file order
     */
    public List<CssDeclaration> getDeclarations() {
        return declarations;
    }
}
