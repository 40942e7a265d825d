/*
 * Delegates URL decoding to StringUtils.decodeUrl.
 */
package eu.prideno.common.net;

import eu.prideno.common.utils.StringUtils;

public class UrlEncoding {

	public static String decode(String s) {
		return StringUtils.decodeUrl(s);
	}
}
