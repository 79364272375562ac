package com.bravirix.meter;

public final class MuteAction implements b.c.f.j.bl {
   private AppSettings meterController;

   public MuteAction(AppSettings meterController) {
      this.meterController = meterController;
   }

   public final void a() {
      // Despite the class name, this only clears the muted flag and never sets it.
      AppSettings.setMuted(false);
   }
}
