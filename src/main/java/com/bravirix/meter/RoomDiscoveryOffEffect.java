/*
 * On disposal of a Compose effect, stops room discovery on the held client, then re-enables
 * discovery through the static setter.
 */
package com.bravirix.meter;

import androidx.compose.runtime.DisposableEffectResult;

public final class RoomDiscoveryOffEffect implements DisposableEffectResult {
   private MeterUdpClient engine;

   public RoomDiscoveryOffEffect(MeterUdpClient engine) {
      this.engine = engine;
   }

   public final void dispose() {
      engine.stopRoomDiscovery();
      MeterUdpClient.setDiscoveryEnabled(true);
   }
}
