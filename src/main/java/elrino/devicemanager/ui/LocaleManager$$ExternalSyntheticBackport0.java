/*
 * Declares an empty final class in this package with no fields or methods.
 */
package elrino.devicemanager.ui;

public final class LocaleManager$$ExternalSyntheticBackport0 {
}
