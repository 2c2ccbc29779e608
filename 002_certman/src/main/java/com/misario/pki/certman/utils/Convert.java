/*
 * Wraps Base64 encoding and lenient decoding for the other utilities, and turns dotted IPv4 text
 * into a number.
 */
package com.misario.pki.certman.utils;

import com.misario.ezsign.utils.KConvert;

import java.util.Base64;

public class Convert {

	/**
	 * Standard Base64 without line breaks, as ezsign writes it.
	 */
	public static String ToBase64String(byte[] data) {
		return KConvert.ToBase64String(data);
	}

	/**
	 * Lenient: line breaks and other characters outside the Base64 alphabet are skipped, so data
	 * pasted by users (wrapped or not) decodes too.
	 */
	public static byte[] B64StringToBytes(String b64) {
		return Base64.getMimeDecoder().decode(b64);
	}

	/**
	 * "10.0.0.1" gives 167772161. Only IPv4 is handled; anything else throws.
	 */
	public static long IpToLong(String ip) {
		long result = 0;
		for (String octet : ip.trim().split("\\.")) {
			result = (result << 8) | Integer.parseInt(octet.trim());
		}
		return result;
	}
}
