package com.bravirix.meter

/** Failure state carrying an error message. */
data class Error(val message: String) : MeterMode()
