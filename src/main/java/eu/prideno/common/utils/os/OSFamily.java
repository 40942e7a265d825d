/*
 * Classifies the running operating system by the start of the lower-cased os.name property, with
 * Other as the fallback.
 */
package eu.prideno.common.utils.os;

public enum OSFamily {
	Windows, Linux, MacOS, Other;

	public static OSFamily getCurrent() {
		String name = System.getProperty("os.name", "").toLowerCase();
		if (name.startsWith("windows")) return Windows;
		if (name.startsWith("linux")) return Linux;
		if (name.startsWith("mac")) return MacOS;
		return Other;
	}
}
