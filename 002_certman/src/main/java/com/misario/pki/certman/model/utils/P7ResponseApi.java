/*
 * Holds one p7Data string; the empty constructor leaves it null until setP7Data, the other sets it
 * at once.
 */
package com.misario.pki.certman.model.utils;

public class P7ResponseApi {
    private String p7Data;

    public P7ResponseApi() {}

    public P7ResponseApi(String p7Data) {
        this.p7Data = p7Data;
    }

    public String getP7Data() {
        return p7Data;
    }

    public void setP7Data(String p7Data) {
        this.p7Data = p7Data;
    }
}
