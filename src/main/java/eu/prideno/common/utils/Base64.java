/*
 * Encodes a string's UTF-8 bytes as standard, padded Base64 text.
 */
package eu.prideno.common.utils;

import java.nio.charset.StandardCharsets;

public class Base64 {

	public static String encode(String value) {
		return java.util.Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
	}
}
