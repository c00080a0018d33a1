/*
 * Keeps a fixed set of lower-case element names, filled once when the class loads, and tests a tag
 * name against it after lower-casing it, so "BR" and "br" both match.
 */
package com.minezo.commoncgi.html;

import java.util.HashSet;

/**
 * The HTML elements that are written without an end tag.
 */
class CCSpecialTags
{
    private static HashSet tags = new HashSet();
    static
    {
        String[] names = {"area", "base", "basefont", "br", "col", "frame", "hr", "img",
                          "input", "isindex", "link", "meta", "param"};
        for (int i = 0; i < names.length; i++)
            tags.add(names[i]);
    }

    static boolean contains(String tag)
    {
        return tags.contains(tag.toLowerCase());
    }
}
