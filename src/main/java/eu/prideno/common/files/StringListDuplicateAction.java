/*
 * Enumeration with the single constant Replace and no behavior of its own.
 */
package eu.prideno.common.files;

public enum StringListDuplicateAction {
	Replace
}
