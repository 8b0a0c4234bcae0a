// Stand-in for the vendor's management console workspace API (not available from any registry):
// a class's localized strings and images. WAdminResource(c) reads the ResourceBundle
// named c.getName(); getImageIcon(key) loads the key's value as a class resource of c.
// A missing bundle or key gives the key itself.
package com.ralnoro.workspace;

import java.net.URL;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

/**
 * The resources of a class.
 */
public class WAdminResource
{
    private final Class cls;
    private ResourceBundle bundle;
    private boolean loaded;

    /**
     * @param cls The class whose bundle (named cls.getName()) and images are read.
     */
    public WAdminResource(Class cls)
    {
        this.cls = cls;
    }

    public static WAdminResource getBundle(Class cls)
    {
        return new WAdminResource(cls);
    }

    private synchronized ResourceBundle getResourceBundle()
    {
        if (!loaded)
        {
            loaded = true;
            try
            {
                bundle = ResourceBundle.getBundle(cls.getName(), Locale.getDefault(),
                        cls.getClassLoader());
            }
            catch (MissingResourceException e)
            {
                System.err.println("No resource bundle " + cls.getName());
            }
        }
        return bundle;
    }

    /**
     * @return the string for key, or key if there is none.
     */
    public String getString(String key)
    {
        ResourceBundle rb = getResourceBundle();
        if (rb != null && rb.containsKey(key))
        {
            return rb.getString(key);
        }
        return key;
    }

    /**
     * @return the image named by the key's value, a resource path relative to
     * the class (or absolute with a leading '/'), or null if there is no such image.
     */
    public ImageIcon getImageIcon(String key)
    {
        URL url = cls.getResource(getString(key));
        return url == null ? null : new ImageIcon(url);
    }

    /**
     * @return the key's string as a MessageFormat pattern filled with args.
     */
    public String formatString(String key, Object... args)
    {
        return MessageFormat.format(getString(key), args);
    }
}
