package com.bravirix.meter;

public final class EnableAction implements b.c.f.j.bl {
   private MeterUdpClient engine;

   public EnableAction(MeterUdpClient engine) {
      this.engine = engine;
   }

   public final void a() {
      // Room discovery is stopped first, then the discovery flag is enabled; the call order is
      // kept as written.
      engine.stopRoomDiscovery();
      MeterUdpClient.setDiscoveryEnabled(true);
   }
}
