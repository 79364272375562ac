/*
 * Empty class with no members, and its private constructor prevents instantiation.
 */
package com.bravirix.meter;

public final class UtilityHolderC {

    private UtilityHolderC() {}
}
