/*
 * Enumeration of Ignore and AddEmpty, with no behavior of its own.
 */
package eu.prideno.common.files;

public enum StringListEmptyValueAction {
	Ignore, AddEmpty
}
