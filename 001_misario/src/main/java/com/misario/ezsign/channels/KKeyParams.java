/*
 * Plain public holder of a channel's key settings, with no checks or defaults beyond Java's zero
 * and null.
 */
package com.misario.ezsign.channels;

/**
 * The key settings of a channel: internal algorithm ID (1 RSA, 2 EC, 10-12 ML-DSA), RSA size and
 * EC curve.
 */
public class KKeyParams
{
    public int algorithm;
    public int rsaKeySize;
    public String eccCurve;
}
