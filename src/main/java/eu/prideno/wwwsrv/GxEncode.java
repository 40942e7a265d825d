/*
 * Encodes a string either as URL form data in UTF-8 or as Base64, depending on the constant.
 */
package eu.prideno.wwwsrv;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

//#! x_wwwsrv.GxEncode
public enum GxEncode {
	URL, Base64;
	String encode(String value) {
		switch (this) {
		case URL:
			try {
				return URLEncoder.encode(value, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// fall back to Base64 encoding
			}
		case Base64: return eu.prideno.common.utils.Base64.encode(value);
		default: return value;
		}
	}
}
