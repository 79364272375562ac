/*
 * Immutable value that holds a frequency, a level and a position, with field-by-field equality and
 * hashing.
 */
package com.bravirix.meter;

final class HoverInfo {
   /**
    * The position is a packed Offset long, and it is printed, hashed and compared as that long.
    */
   private final float frequency;
   private final float level;
   private final long position;

   public HoverInfo(float frequency, float level, long position) {

      this.frequency = frequency;
      this.level = level;
      this.position = position;
   }

   public final float getFrequency() {
      return this.frequency;
   }

   public final float getLevel() {
      return this.level;
   }

   public final long getPosition() {
      return this.position;
   }

   public final String toString() {

      return "HoverInfo(frequency=" + this.frequency + ", level=" + this.level + ", position=" + Long.toHexString(this.position) + ')';
   }

   /**
    * Mixes the same three fields that equals checks, with multiplier 31, so equal instances always
    * hash alike.
    */
   public final int hashCode() {
      int result = Float.hashCode(this.frequency);
      result = 31 * result + Float.hashCode(this.level);
      result = 31 * result + Long.hashCode(this.position);
      return result;
   }

   public final boolean equals(Object other) {
      if(this == other) {
         return true;
      } else if(!(other instanceof HoverInfo)) {
         return false;
      } else {
         HoverInfo that = (HoverInfo)other;
         // Float.compare makes NaN frequencies or levels equal to each other and keeps 0.0f
         // distinct from -0.0f, matching Float.hashCode.
         if(Float.compare(this.frequency, that.frequency) != 0) {
            return false;
         } else if(Float.compare(this.level, that.level) != 0) {
            return false;
         } else if(this.position != that.position) {
            return false;
         } else {
            return true;
         }
      }
   }

   /**
    * The byte argument is ignored and this constructor only forwards to the three-argument one.
    * Instances built either way are equal when the frequency, level and position match.
    */
   public HoverInfo(float frequency, float level, long position, byte marker) {
      this(frequency, level, position);
   }
}
