/*
 * Declares an empty final class with no fields or methods.
 */
package jp.co.galsalia.PackeSave.UI;

public final class EmptyUiHelper{
}
