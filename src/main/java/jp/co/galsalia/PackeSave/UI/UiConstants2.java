/*
 * Empty final class with no members.
 */
package jp.co.galsalia.PackeSave.UI;

public final class UiConstants2 {
}
