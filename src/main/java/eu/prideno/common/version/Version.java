/*
 * Holds build-wide flags; design mode is on when the system property designMode is "true", in any
 * case.
 */
package eu.prideno.common.version;

public class Version {

	public static final boolean DESIGN_MODE = Boolean.getBoolean("designMode");
}
