package com.dalrovio.morganaxpath.regex;

import java.text.MessageFormat;
import java.util.ResourceBundle;

// TODO: allow for user-specified locale.

/**
 * Encapsulates access to locale-specific message resources.
 * 
 * Messages are formatted with java.text.MessageFormat.
 */
public class Localizer {
    private final Class<?> cls;
    private ResourceBundle bundle;

    /**
     * Constructs a localizer.
     * @param cls the calling class. All message retrieval is relative to this class's resource
     * bundle.
     */
    public Localizer(final Class<?> cls) {
        this.cls = cls;
    }

    /**
     * Returns the message for the specified key, using the localizer's base class
     * and the current JVM locale.
     * @param key the message key
     * @return the formatted message
     */
    public String message(final String key) {
        return MessageFormat.format(getBundle().getString(key), new Object[] {});
    }

    /**
     * Returns the message for the specified key and single argument, using the localizer's base
     * class, the current JVM locale and the specified message argument.
     * @param key the message key
     * @param arg1 the message argument
     * @return the formatted message
     */
    public String message(final String key, final Object arg1) {
        return MessageFormat.format(getBundle().getString(key), arg1);
    }

    /**
     * Returns the message for the specified key and arguments, using the localizer's base
     * class, the current JVM locale and the specified message arguments.
     * @param key the message key
     * @param arg1 the first message argument
     * @param arg2 the second message argument
     * @return the formatted message
     */
    public String message(final String key, final Object arg1, final Object arg2) {
        return MessageFormat.format(getBundle().getString(key), arg1, arg2);
    }

    /**
     * Returns the message for the specified key and arguments, using the localizer's base
     * class, the current JVM locale and the specified message arguments.
     * @param key the key
     * @param args the list of message arguments
     * @return the formatted message
     */
    public String message(final String key, final Object[] args) {
        return MessageFormat.format(getBundle().getString(key), args);
    }

    private ResourceBundle getBundle() {
        if (this.bundle == null) {
            final String className = cls.getName();
            final int i = className.lastIndexOf('.');
            String pkgSpec = "";
            if (i > 0) {
                pkgSpec = className.substring(0, i + 1);
            }
            this.bundle = ResourceBundle.getBundle(pkgSpec + "Messages");
        }
        return this.bundle;
    }
}
