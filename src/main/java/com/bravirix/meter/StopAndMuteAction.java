package com.bravirix.meter;

public final class StopAndMuteAction implements b.c.f.j.bl {
   private AppSettings meterController;

   public StopAndMuteAction(AppSettings meterController) {
      this.meterController = meterController;
   }

   public final void a() {
      // Processing is resumed before the mute flag is cleared, so both change together whenever
      // this action runs.
      MeterUdpClient.instance.resumeProcessing();
      AppSettings.setMuted(false);
   }
}
