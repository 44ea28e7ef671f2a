package ranges;

class RangesKt___RangesKt extends RangesKt__RangesKt {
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
    * Step -1 makes the progression descend, so downTo(5, 2) gives 5, 4, 3, 2.
    */
   public static IntProgression downTo(int from, int to) {
      return IntProgression.Companion.fromClosedRange(from, to, -1);
   }
}
