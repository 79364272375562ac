package com.bravirix.meter;

public final class ApplyPresetAction implements b.c.f.j.bl {
   private AppSettings meterController;
   private b.c.e.aB settings;

   public ApplyPresetAction(AppSettings meterController, b.c.e.aB settings) {
      this.meterController = meterController;
      this.settings = settings;
   }

   public final void a() {
      // The preset state is converted by ToolButton.fromState and stored as the last connected
      // server id before processing resumes.
      meterController.setLastConnectedServerId(ToolButton.fromState(settings));
      MeterUdpClient.instance.resumeProcessing();
   }
}
