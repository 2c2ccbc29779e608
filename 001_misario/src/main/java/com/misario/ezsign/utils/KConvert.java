/*
 * Static conversions between byte arrays and text; there is no state, and each call hands off to a
 * JDK codec.
 */
package com.misario.ezsign.utils;

import java.util.Base64;
import java.util.HexFormat;

/**
 * Base64 (standard alphabet, no line wraps) and hex (lowercase out, either case in) conversions.
 */
public class KConvert
{
    public static String ToBase64String(byte[] data)
    {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] B64StringToBytes(String b64)
    {
        // Malformed input, such as a character outside the alphabet, throws
        // IllegalArgumentException rather than returning null.
        return Base64.getDecoder().decode(b64);
    }

    public static String BytesToHexStr(byte[] data)
    {
        // For example, {0x0A, (byte) 0xFF} becomes "0aff".
        return HexFormat.of().formatHex(data);
    }

    public static byte[] HexStrToBytes(String hex)
    {
        // An odd length or a non-hex character throws IllegalArgumentException.
        return HexFormat.of().parseHex(hex);
    }
}
