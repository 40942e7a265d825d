/*
 * Static string helpers: making sure a string starts or ends with a given text, UTF-8 URL encoding
 * and decoding, MD5 hex digests, secure random hex tokens and replacing characters outside an
 * allowed set.
 */
package eu.prideno.common.utils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HexFormat;

public class StringUtils {

	/**
	 * Shared by every call to secureRandomHex; SecureRandom may be used from several threads at
	 * once.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	public static String ensureStartsWith(String s, String prefix) {
		return s.startsWith(prefix) ? s : prefix + s;
	}

	public static String ensureEndsWith(String s, String suffix) {
		return s.endsWith(suffix) ? s : s + suffix;
	}

	public static String encodeUrl(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	public static String decodeUrl(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	public static String calculateMD5(String s) {
		try {
			// An MD5 digest is 16 bytes, so the result is always 32 lowercase hex digits.
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException ex) {
			// Every Java platform must provide MD5, so this path is not expected to run.
			throw new RuntimeException(ex);
		}
	}

	public static String secureRandomHex(int bytes) {
		byte[] data = new byte[bytes];
		RANDOM.nextBytes(data);
		// Each byte gives two hex digits, so secureRandomHex(16) returns 32 characters.
		return HexFormat.of().formatHex(data);
	}

	/**
	 * Keeps the length and puts an underscore in place of each character that is not an ASCII
	 * letter, digit or allowed extra: "a b/c" with extras {'-'} becomes "a_b_c".
	 */
	public static String sanitizeToAlfanumeric(String s, char[] allowedExtra) {
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			boolean allowed = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
			for (char a : allowedExtra) if (c == a) allowed = true;
			sb.append(allowed ? c : '_');
		}
		return sb.toString();
	}
}
