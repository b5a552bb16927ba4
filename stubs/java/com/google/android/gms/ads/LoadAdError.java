package com.google.android.gms.ads;

/** STAND-IN for Google Mobile Ads (the served play-services-ads lacks LoadAdError): a plain ad stand-in that loads nothing and reports "no fill". */
public class LoadAdError {
}
