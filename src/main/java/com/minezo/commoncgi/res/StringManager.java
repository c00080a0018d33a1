/*
 * Caches one manager per package name and locale and reads strings from that package's Message
 * bundle. It returns the key itself when the bundle lacks it and fills {0}-style placeholders
 * through MessageFormat.
 */
package com.minezo.commoncgi.res;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Reads the messages of one package, from its resource bundle "Message", for one locale.
 */
public class StringManager
{
    private static HashMap managers = new HashMap();

    private ResourceBundle bundle;
    private Locale locale;

    private StringManager(String packageName, Locale locale)
    {
        this.locale = locale;
        bundle = ResourceBundle.getBundle(packageName + ".Message", locale);
    }

    public static synchronized StringManager getManager(String packageName, Locale locale)
    {
        // The key joins name and locale, e.g. "com.minezo.commoncgi.res_en". The static map is
        // only touched inside this synchronized method, so concurrent callers share one instance
        // per key.
        String key = packageName + "_" + locale;
        StringManager manager = (StringManager)managers.get(key);
        if (null == manager)
        {
            manager = new StringManager(packageName, locale);
            managers.put(key, manager);
        }
        return manager;
    }

    /**
     * An unknown key is given back as it is.
     */
    public String getString(String key)
    {
        try
        {
            return bundle.getString(key);
        }
        catch (MissingResourceException e)
        {
            return key;
        }
    }

    public String getString(String key, Object[] params)
    {
        // A missing key becomes the pattern itself, so it is still formatted.
        return new MessageFormat(getString(key), locale).format(params);
    }
}
