/*
 * Adapts a one-argument function into a no-argument callback by invoking it on the stored
 * SettingsPage and returning Unit.
 */
package com.bravirix.meter;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

final class ActionThunk implements Function0 {
   private Function1 function;
   private SettingsPage item;

   ActionThunk(Function1 function, SettingsPage item) {
      this.function = function;
      this.item = item;
   }

   @Override
   public final Object invoke() {
      function.invoke(item);
      return Unit.INSTANCE;
   }
}
