package ranges;

/**
 * Larger and smaller of two ints or longs, and descending int progressions.
 */
public final class RangesKt {
   public static int maxOf(int a, int b) {
      // On a tie a is returned, which for equal ints is the same value.
      if (a >= b) {
         b = a;
      }

      return b;
   }

   public static long maxOf(long a, long b) {
      if (a >= b) {
         b = a;
      }

      return b;
   }

   public static int minOf(int a, int b) {
      if (a <= b) {
         b = a;
      }

      return b;
   }

   public static long minOf(long a, long b) {
      if (a <= b) {
         b = a;
      }

      return b;
   }

   /**
    * Yields from down to to with step -1; if from is below to the progression is empty.
    * Step -1 makes the progression descend, so downTo(5, 2) gives 5, 4, 3, 2.
    */
   public static IntProgression downTo(int from, int to) {
      return IntProgression.Companion.fromClosedRange(from, to, -1);
   }
}
