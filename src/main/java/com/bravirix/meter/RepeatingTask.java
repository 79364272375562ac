/*
 * Runs one tick for its channel, then reposts itself on the channel's scheduler after the
 * channel's tick period, so ticks recur.
 */
package com.bravirix.meter;

public final class RepeatingTask implements Runnable {
   private ChannelInfo channel;

   RepeatingTask(ChannelInfo channel) {
      this.channel = channel;
   }

   @Override
   public final void run() {
      ChannelInfo.onTick(channel);
      ChannelInfo.getScheduler(channel).postDelayed(this, ChannelInfo.getTickPeriod(channel));
   }
}
