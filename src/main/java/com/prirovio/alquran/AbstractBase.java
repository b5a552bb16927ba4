/*
 * Declares an empty abstract base class with no members.
 */
package com.prirovio.alquran;

public abstract class AbstractBase {
}
