package com.misario.pki.certman;

/**
 * Whether this class can be loaded decides if the certificate limit is on.
 */
public class CertLimit {
/*
empty file to check if the version is a demo
 */
}
