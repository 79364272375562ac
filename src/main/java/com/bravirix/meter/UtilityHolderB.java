/*
 * Package-private empty class, and its private constructor prevents any instances.
 */
package com.bravirix.meter;

final class UtilityHolderB {

    private UtilityHolderB() {}
}
