package com.misario.pki.certman.utils;

//
// A list of global constants to be used across the application as appropriate
public class KConstants {
	/**
	 * Shared reference text. Changing it here updates every place that uses it.
	 */
	public static final String ASCII_URL = "https://docs.vendor.example/ascii-characters.html";
}
