package org.swixml;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Provides localized Strings. The main difference between this class and the
 * standard {@link ResourceBundle} approach is that {@link #getString(String)}
 * will never throw an exception. When a key of the wanted string is missing the
 * returned string will be the key itself. It will also parse the key to find
 * out if it is a concatenation of multiple keys.
 */
public class Localizer {
    /**
     * The separator is a regular expression passed to String.split and is shared by every
     * instance, so changing it affects all lookups.
     */
    private static String SEPARATOR = ",";

    /**
     * Only the split changes; getString still rejoins the parts with a comma.
     */
    public static void setSeparator(String separator) {
        Localizer.SEPARATOR = separator;
    }

    private String bundleName;

    private ResourceBundle bundle;

    private Locale locale;

    private ClassLoader cl;

    {
        // Lookups start with the default locale and this class's loader. No bundle is loaded yet,
        // so getString returns keys unchanged.
        locale = Locale.getDefault();
        cl = Localizer.class.getClassLoader();
    }

    public String getString(final String aKey) {

        if (!isUsable()) {
            return aKey;
        }
        String result = "";
        try {
            result = bundle.getString(aKey);
        }
        catch (final MissingResourceException e) {
            // A missing key is retried as a list of keys; each part is resolved recursively, so a
            // part may itself fall back to its own text.
            final String[] allKeys = aKey.split(SEPARATOR);
            // A key without a separator gives one part and is returned as it is. Parts cannot
            // contain a separator, so the recursion goes at most one level deep.
            if (2 <= allKeys.length) {
                for (int i = 0; i < allKeys.length; i++) {
                    // Parts are always rejoined with a literal comma, whatever the separator is,
                    // e.g. "a,b" with only "a" found gives "A,b".
                    result += (i == 0 ? getString(allKeys[i]) : ","
                            + getString(allKeys[i]));
                }
            } else {
                result = aKey;
            }
        }
        // return the key
        catch (final Exception e) {
            result = aKey;
        }
        return result;
    }

    public void setLocale(final Locale l) {
        if (null == l) {
            // disable
            this.locale = null;
            this.bundle = null;
            this.bundleName = null;
        } else if (this.locale != l) {

            // The bundle is reloaded under the new locale; with no bundle name it stays null.
            this.locale = l;
            setResourceBundle(this.bundleName);
        }
    }

    /**
     * Throws MissingResourceException when the named bundle cannot be found; a null name disables
     * lookups.
     */
    public void setResourceBundle(final String bundlename) throws MissingResourceException {
        this.bundleName = bundlename;
        // A locale cleared by setLocale(null) is restored to the default here.
        if (null == this.locale) {
            this.locale = Locale.getDefault();
        }
        if (null != this.bundleName) {
            this.bundle = ResourceBundle.getBundle(this.bundleName, this.locale, cl);
        } else {
            this.bundle = null;
        }
    }

    public boolean isUsable() {
        return null != this.locale && null != this.bundle;
    }

    public ClassLoader getClassLoader() {
        return cl;
    }

    /**
     * Affects only later setResourceBundle calls; a bundle that is already loaded is kept.
     */
    void setClassLoader(final ClassLoader classLoader) {
        this.cl = classLoader;
    }
}
