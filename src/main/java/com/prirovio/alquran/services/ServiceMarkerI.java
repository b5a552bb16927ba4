/*
 * Declares an empty abstract class; it holds no members or constructors.
 */
package com.prirovio.alquran.services;

public abstract class ServiceMarkerI {
}
