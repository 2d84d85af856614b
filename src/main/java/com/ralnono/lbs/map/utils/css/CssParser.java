package com.ralnono.lbs.map.utils.css;

import java.io.InputStream;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads "selector { property: value; ... }" blocks into a {@link CssStylesheet}; comments are skipped
 */
public class CssParser {

    private static final Pattern BLOCK = Pattern.compile("([^{}]+)\\{([^}]*)\\}");

    private final InputStream input;
    private final CssStylesheet stylesheet;

    /**
     * @param aInput the CSS text, closed by {@link #parse()}
     * @param aStylesheet the stylesheet to fill
     */
    public CssParser(InputStream aInput, CssStylesheet aStylesheet) {
        input = aInput;
        stylesheet = aStylesheet;
    }

    /**
     * Read the whole input and add its declarations to the stylesheet
     */
    public void parse() {
        Scanner scanner = new Scanner(input, "UTF-8").useDelimiter("\\A");
        String text = scanner.hasNext() ? scanner.next().replaceAll("(?s)/\\*.*?\\*/", "") : "";
        scanner.close();
        Matcher block = BLOCK.matcher(text);
        while (block.find()) {
            String selector = block.group(1).trim();
            CssStyle style = stylesheet.getStyles().get(selector);
            if (style == null) {
                style = new CssStyle();
                stylesheet.getStyles().put(selector, style);
            }
            for (String declaration : block.group(2).split(";")) {
                int colon = declaration.indexOf(':');
                if (colon > 0) {
                    style.getDeclarations().add(new CssDeclaration(declaration.substring(0, colon).trim(), declaration.substring(colon + 1).trim()));
                }
            }
        }
    }
}
