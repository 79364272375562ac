/*
 * Same four fields as PhaseLink, but a distinct type, so the two never compare equal.
 */
package com.bravirix.meter

data class PhaseLink9(val a: Int, val b: Int, val chIndex: Int, val kind: PhaseKind)
