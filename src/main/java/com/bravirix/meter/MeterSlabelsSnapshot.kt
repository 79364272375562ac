/*
 * Groups one meter option with two peak-hold flags as an immutable value that is compared and
 * hashed field by field.
 */
package com.bravirix.meter

data class MeterSlabelsSnapshot(
  val meterOption: MeterOption,
  val showPeakHold: Boolean,
  val infinitePeakHold: Boolean
) {
  override fun toString(): String = "MeterSlabelsSnapshot(meterOption=$meterOption, showPeakHold=$showPeakHold, infinitePeakHold=$infinitePeakHold)"

  /**
   * Combines the three field hashes with multiplier 31, so two snapshots that are equal by equals
   * also have the same hash.
   */
  override fun hashCode(): Int = (meterOption.hashCode() * 31 + showPeakHold.hashCode()) * 31 +
      infinitePeakHold.hashCode()

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is MeterSlabelsSnapshot) return false
    return meterOption == other.meterOption && showPeakHold == other.showPeakHold &&
        infinitePeakHold == other.infinitePeakHold}
}
