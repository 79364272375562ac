package com.bravirix.meter

/** An event that EventCallbackAdapter holds and hands to its callback when the deferred call runs. */
interface MeterEvent
