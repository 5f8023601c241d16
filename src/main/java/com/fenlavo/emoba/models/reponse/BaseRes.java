package com.fenlavo.emoba.models.reponse;

/**
 * The generic response JSON: whether the call succeeded, a message and an error code.
 */
public class BaseRes {
    public Boolean success;
    public String message;
    public Integer errorCode;

    public BaseRes(Boolean success, String message, Integer errorCode) {
        this.success = success;
        this.message = message;
        this.errorCode = errorCode;
    }
}
