package ranges;

import java.util.Iterator;

/**
 * Ints from first toward last by step. The last element is kept reachable from first by whole
 * steps, as IntProgressionIterator needs: 5 toward 0 by -2 gives 5, 3, 1.
 */
public class IntProgression implements Iterable<Integer> {
   public static final IntProgression.Companion Companion = new IntProgression.Companion();
   private final int first;
   private final int last;
   private final int step;

   public IntProgression(int first, int last, int step) {
      this.first = first;
      this.last = lastElement(first, last, step);
      this.step = step;
   }

   private static int lastElement(int first, int last, int step) {
      // An empty progression keeps its last; otherwise last moves back to the nearest element.
      if (step > 0 ? first >= last : first <= last) {
         return last;
      }
      return last - (int) (((long) last - first) % step);
   }

   public final int getFirst() {
      return this.first;
   }

   public final int getLast() {
      return this.last;
   }

   public boolean isEmpty() {
      return this.step > 0 ? this.first > this.last : this.first < this.last;
   }

   @Override
   public Iterator<Integer> iterator() {
      return new IntProgressionIterator(this.first, this.last, this.step);
   }

   public static final class Companion {
      private Companion() {
      }

      public IntProgression fromClosedRange(int rangeStart, int rangeEnd, int step) {
         return new IntProgression(rangeStart, rangeEnd, step);
      }
   }
}
