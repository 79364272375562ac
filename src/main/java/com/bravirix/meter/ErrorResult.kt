package com.bravirix.meter

/** Failure state carrying an error message. */
data class ErrorResult(val message: String) : MeterMode(0)
