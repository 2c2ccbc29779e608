/*
 * Carries two server strings, a local directory and a version, each null until its setter runs; no
 * values are checked.
 */
package com.misario.pki.certman.model.utils;

public class ServerDetailsApi {
    private String localDir;
    private String version;

    public String getLocalDir() {
        return localDir;
    }

    public void setLocalDir(String localDir) {
        this.localDir = localDir;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
