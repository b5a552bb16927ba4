package com.google.android.ump;

/** STAND-IN for Google UMP (not served): a plain consent stand-in; consent is "not required", so ads may be requested. */
public class FormError {

    private final String message;

    public FormError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
