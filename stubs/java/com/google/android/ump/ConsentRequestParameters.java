package com.google.android.ump;

/** STAND-IN for Google UMP (not served): a plain consent stand-in; consent is "not required", so ads may be requested. */
public class ConsentRequestParameters {

    public static class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
