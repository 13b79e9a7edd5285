/*
 * Looks up localized text in the dortetra.vtApplet resource bundle for one locale, substituting a
 * visible marker when a key is absent.
 */
package dortetra;

import com.ibm.sysmgmt.utils.Copyright;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

@Copyright("\n\n"+
"Licensed Materials - Property of Northwind\n\n" +
"(C) Copyright Northwind 2010, 2012 All Rights Reserved.\n\n" +
"US Government Users Restricted Rights - Use, duplication or\n" +
"disclosure restricted by GSA ADP Schedule Contract with\n" +
"Northwind.\n\n\n")

public class Messages
{
	private static final String BUNDLE_NAME = "dortetra.vtApplet";
	private ResourceBundle m_ResourceBundle;

    public Messages(Locale locale)
    {
        // ResourceBundle.getBundle throws MissingResourceException when no bundle with this base
        // name exists, so a missing bundle fails construction.
        m_ResourceBundle = ResourceBundle.getBundle(BUNDLE_NAME, locale);
    }

    public String getString(String key) {
        try {
            return m_ResourceBundle.getString(key);
        } catch (MissingResourceException e) {
            // The marker makes a missing entry show up on screen instead of throwing, e.g. key
            // "title" becomes "!title!".
            return '!' + key + '!';
        }
    }
}
