/*
 * Resolves a readable name for a Typeface. loadSystemFonts reads Typeface's static sSystemFontMap
 * by reflection and inverts it into nameMap. nameOf checks nameMap first, then the built-in
 * constants, then FontNameCache, then the typeface's familyName field, and otherwise returns
 * "unknown". nameMap is null until loadSystemFonts runs, so it must be called before nameOf.
 */
package com.bytedance.pendah.sdk.viewinfo.text;

import android.graphics.Typeface;
import android.text.TextUtils;

import com.bytedance.pendah.sdk.util.Reflector;
import com.bytedance.pendah.sdk.viewinfo.viewtree.FontNameCache;

import java.util.HashMap;
import java.util.Map;

/**
 * 字体名保存
 */

public final class TypefaceNames {
    public static HashMap<Typeface, String> nameMap;

    //检查并加载系统字体
    public static void loadSystemFonts() {
        // Each call replaces the map, so it reflects only the latest reflective read.
        nameMap = new HashMap<>();
        Reflector.FieldChain fieldChain = Reflector.instance().on(Typeface.class);
        Object result = fieldChain.field((Class) fieldChain.target, "sSystemFontMap").get();
        if (result != null) {
            Map<String, Typeface> sSystemFontMap = (Map) result;
            for (String s : sSystemFontMap.keySet()) {
                // When several names share one Typeface, put overwrites earlier entries, so
                // whichever name is iterated last wins.
                nameMap.put(sSystemFontMap.get(s), s);
            }
        }
    }

    public static String nameOf(Typeface typeface) {
        // HashMap accepts a null key here, so a null typeface falls through to the explicit null
        // check.
        String name = nameMap.get(typeface);
        if(name != null) {
            return name;
        }

        if (typeface == null) {
            return "null";
        }
        // These are identity comparisons against the shared constant instances.
        if (typeface == Typeface.DEFAULT) {
            return "sans-serif";
        }
        if (typeface == Typeface.MONOSPACE) {
            return "monospace";
        }
        if (typeface == Typeface.SANS_SERIF) {
            return "sans_serif";
        }
        if (typeface == Typeface.SERIF) {
            return "serif";
        }
        String fontName = FontNameCache.getFontName(typeface);
        if (!TextUtils.isEmpty(fontName)) {
            return fontName;
        }
        try {
            //没找到
            Reflector.FieldChain fieldChain = Reflector.instance().on(typeface);
            // Any exception from the reflective read or the array cast falls to the catch and
            // yields "unknown".
            Object result = fieldChain.field("familyName").get();
            String[] familyNames = (String[]) result;

            if (familyNames != null && familyNames.length > 0) {
                return familyNames[0];
            }
            return "unknown";
        } catch (Exception e) {
            return "unknown";
        }
    }
}
