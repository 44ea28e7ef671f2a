/*
 * Closed int range with step 1, empty when first exceeds last. All empty ranges are equal to one
 * another and hash to -1. Non-empty ranges compare and hash by their two bounds, and EMPTY is
 * represented as 1..0.
 */
package ranges;

import internal.DefaultConstructorMarker;

public final class IntRange extends IntProgression {
   public static final IntRange.Companion Companion = new IntRange.Companion(null);
   private static final IntRange EMPTY = new IntRange(1, 0);

   public IntRange(int first, int last) {
      super(first, last, 1);
   }

   @Override
   public boolean equals(Object other) {
      if (!(other instanceof IntRange)) {
         return false;
      } else if (!this.isEmpty() || !((IntRange)other).isEmpty()) {
         int first = this.getFirst();
         IntRange range = (IntRange)other;
         if (first != range.getFirst() || this.getLast() != range.getLast()) {
            return false;
         }
      }

      return true;
   }

   @Override
   public int hashCode() {
      // A non-empty range hashes from its bounds, so 1..3 gives 1*31+3 = 34.
      return this.isEmpty() ? -1 : this.getFirst() * 31 + this.getLast();
   }

   @Override
   public boolean isEmpty() {
      boolean empty;
      if (this.getFirst() > this.getLast()) {
         empty = true;
      } else {
         empty = false;
      }

      return empty;
   }

   /**
    * Checks the bounds only, so an empty range such as 1..0 contains no value.
    */
   public boolean contains(int value) {
      return this.getFirst() <= value && value <= this.getLast();
   }

   @Override
   public String toString() {
      int first = this.getFirst();
      int last = this.getLast();
      StringBuilder builder = new StringBuilder();
      builder.append(first);
      builder.append("..");
      builder.append(last);
      return builder.toString();
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
