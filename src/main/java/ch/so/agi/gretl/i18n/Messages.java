/*
 * Looks up the pattern for key in the messages bundle for the given locale and fills in args with
 * MessageFormat; an unknown key throws MissingResourceException.
 */
package ch.so.agi.gretl.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/** Formats the user-facing texts of the bundle {@code ch/so/agi/gretl/i18n/messages}. */
public final class Messages {
    private Messages() {
    }

    public static String format(Locale locale, String key, Object... args) {
        String pattern = ResourceBundle.getBundle("ch.so.agi.gretl.i18n.messages", locale)
                .getString(key);
        return new MessageFormat(pattern, locale).format(args);
    }
}
