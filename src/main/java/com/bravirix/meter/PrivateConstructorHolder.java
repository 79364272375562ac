package com.bravirix.meter;

public final class PrivateConstructorHolder {
   private PrivateConstructorHolder() {
      super();
   }

   // The byte argument is unused; it only gives access to the private constructor.
   public PrivateConstructorHolder(byte marker) {
      this();
   }
}
