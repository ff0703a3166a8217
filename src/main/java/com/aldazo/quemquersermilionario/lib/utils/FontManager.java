/*
 * Loads typefaces from app assets and caches each per type value for the life of the process: type
 * 1 loads the bold file, 2 the italic one, and 0 or any other value the regular file, each value
 * cached under its own key.
 */
package com.aldazo.quemquersermilionario.lib.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

@SuppressWarnings("unused")
public class FontManager {

    private static HashMap<Integer, Typeface> _fontCache = new HashMap<Integer, Typeface>();

    /* public methods */
    public static Typeface  getFontUrl(Context context, int type)
    {
        Typeface    result = _fontCache.get(type);
        
        if (result == null)
        {
            String fontUrl = "fonts/Muli-Regular.ttf";
            
            switch(type)
            {
                case 0:
                {
                    fontUrl = "fonts/Muli-Regular.ttf";
                    break;
                }
                case 1:
                {
                    fontUrl = "fonts/Muli-Bold.ttf";
                    break;
                }
                case 2:
                {
                    fontUrl = "fonts/Muli-Italic.ttf";
                    break;
                }
            }
            
            // Runs only on a cache miss; for example, the first call with type 7 loads the regular
            // file and later calls with 7 return that same instance.
            result = Typeface.createFromAsset(context.getAssets(), fontUrl);
            _fontCache.put(type, result);
        }
        
        return result;
    }
}
