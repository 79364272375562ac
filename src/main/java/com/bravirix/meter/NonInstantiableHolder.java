package com.bravirix.meter;

public final class NonInstantiableHolder {
   private NonInstantiableHolder() {
      super();
   }

   // The byte argument is unused; it only gives access to the private constructor.
   public NonInstantiableHolder(byte marker) {
      this();
   }
}
