/*
 * Final class that declares no fields or methods; it exists only as a type.
 */
package jp.co.galsalia.PackeSave.UI;

public final class UtilityHolder {
}
