package ranges;

/**
 * Public entry point that only forwards each call to the package-private implementation class.
 */
public final class RangesKt extends RangesKt___RangesKt {
   public static int maxOf(int a, int b) {
      return RangesKt___RangesKt.maxOf(a, b);
   }

   public static long maxOf(long a, long b) {
      return RangesKt___RangesKt.maxOf(a, b);
   }

   public static int minOf(int a, int b) {
      return RangesKt___RangesKt.minOf(a, b);
   }

   public static long minOf(long a, long b) {
      return RangesKt___RangesKt.minOf(a, b);
   }

   /**
    * Yields from down to to with step -1; if from is below to the progression is empty.
    */
   public static IntProgression downTo(int from, int to) {
      return RangesKt___RangesKt.downTo(from, to);
   }
}
