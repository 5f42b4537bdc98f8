/*
 * Joins two strings with the + operator; a null argument appears as the text null.
 */
package app.util;

/**
 * String helpers.
 */
public final class Text {
    public static String concat(String a, String b) {
        return a + b;
    }
}
