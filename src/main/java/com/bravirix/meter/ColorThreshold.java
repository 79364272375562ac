/*
 * Immutable value pairing a decibel threshold with a Color, with value-based equality, hashing and
 * a readable string form.
 */
package com.bravirix.meter;

import androidx.compose.ui.graphics.Color;
import java.util.Objects;

public final class ColorThreshold {
   private final double thresholdDb;
   private final Color color;

   public ColorThreshold(double thresholdDb, Color color) {
      this.thresholdDb = thresholdDb;
      this.color = color;
   }

   public final double getThresholdDb() {
      return thresholdDb;
   }

   public final Color getColor() {
      return color;
   }

   @Override
   public final String toString() {
      return "ColorThreshold(thresholdDb=" + thresholdDb + ", color=" + String.valueOf(color) + ")";
   }

   @Override
   public final int hashCode() {
      // Combines both fields with the usual 31 multiplier, so thresholds that are equal under
      // equals always hash alike.
      int result = Double.hashCode(thresholdDb);
      return result * 31 + Objects.hashCode(color);
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof ColorThreshold)) {
         return false;
      } else {
         ColorThreshold otherThreshold = (ColorThreshold)other;
         // Double.compare rather than == treats NaN as equal to NaN and tells 0.0 apart from -0.0,
         // in line with Double.hashCode.
         if (Double.compare(thresholdDb, otherThreshold.thresholdDb) != 0) {
            return false;
         } else if (!Objects.equals(color, otherThreshold.color)) {
            return false;
         } else {
            return true;
         }
      }
   }

   // The byte argument is unused.
   public ColorThreshold(double thresholdDb, Color color, byte marker) {
      // Delegates entirely, so instances built either way cannot be told apart.
      this(thresholdDb, color);
   }
}
