package com.aldazo.quemquersermilionario.lib.api.sync;

/**
 * The server's answer to a user look-up (API.getUser): the error code and the user's data. data is
 * null unless errorCode is SUCCESS.
 */
public class SyncObject {

    private Integer errorCode;
    private SyncData data;

    public Integer getErrorCode() {
        return errorCode;
    }

    public SyncData getData() {
        return data;
    }
}
