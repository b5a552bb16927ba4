package com.google.android.ump;

/** STAND-IN for Google UMP (not served): a plain consent stand-in; consent is "not required", so ads may be requested. */
public class FormError {
}
