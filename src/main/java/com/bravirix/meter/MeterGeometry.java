/*
 * Immutable description of a column of equal segments with fixed gaps between them. The height of
 * each segment is derived from the total height, the segment count and the spacing.
 */
package com.bravirix.meter;

public final class MeterGeometry {

   private final float height;
   private final int segmentCount;
   private final float segmentSpacing;

   public MeterGeometry(float height, int segmentCount, float segmentSpacing) {

      this.height = height;
      this.segmentCount = segmentCount;
      this.segmentSpacing = segmentSpacing;
   }

   public final float getSegmentSpacing() {
      return this.segmentSpacing;
   }

   public final float getSegmentHeight() {
      // Takes the total height, subtracts the segmentCount-1 gaps and splits the rest evenly. With
      // height 100, 5 segments and spacing 5, this gives (100 - 4*5)/5 = 16. A count of 0 is a
      // float division by zero, so it yields infinity or NaN instead of throwing. Gaps wider than
      // the height give a negative result.
      return (this.height - (float)(this.segmentCount - 1) * this.segmentSpacing) / (float)this.segmentCount;
   }

   public final String toString() {

      return "MeterGeometry(height=" + this.height + ", segmentCount=" + this.segmentCount + ", segmentSpacing=" + this.segmentSpacing + ')';
   }

   public final int hashCode() {
      int result = Float.hashCode(this.height);
      result = 31 * result + Integer.hashCode(this.segmentCount);
      result = 31 * result + Float.hashCode(this.segmentSpacing);
      return result;
   }

   public final boolean equals(Object other) {
      if(this == other) {
         return true;
      } else if(!(other instanceof MeterGeometry)) {
         return false;
      } else {
         MeterGeometry that = (MeterGeometry)other;
         // Float.compare keeps equals consistent with Float.hashCode for NaN and signed zero.
         if(Float.compare(this.height, that.height) != 0) {
            return false;
         } else if(this.segmentCount != that.segmentCount) {
            return false;
         } else if(Float.compare(this.segmentSpacing, that.segmentSpacing) != 0) {
            return false;
         } else {
            return true;
         }
      }
   }
}
