/*
 * Walks an int progression from first toward last by step, returning last as the final value. The
 * constructor decides once whether there is any element. nextInt turns hasMore off when it returns
 * last, so last must be reachable from first by whole steps, e.g. first 1, last 7, step 3 gives 1,
 * 4, 7.
 */
package ranges;

import java.util.NoSuchElementException;

import collections.IntIterator;

public final class IntProgressionIterator extends IntIterator {
   private final int step;
   private final int last;
   private boolean hasMore;
   private int next;

   public IntProgressionIterator(int first, int last, int step) {
      this.step = step;
      this.last = last;
      boolean hasElements;
      if (step > 0) {
         if (first <= last) {
            hasElements = true;
         } else {
            hasElements = false;
         }
      } else if (first >= last) {
         hasElements = true;
      } else {
         hasElements = false;
      }

      // When empty, next is set to last and hasMore is false, so hasNext reports false at once and
      // nextInt throws.
      this.hasMore = hasElements;
      int start;
      if (hasElements) {
         start = first;
      } else {
         start = last;
      }

      this.next = start;
   }

   @Override
   public boolean hasNext() {
      return this.hasMore;
   }

   @Override
   public int nextInt() {
      int value = this.next;
      if (value == this.last) {
         if (this.hasMore) {
            this.hasMore = false;
         } else {
            throw new NoSuchElementException();
         }
      } else {
         this.next += this.step;
      }

      return value;
   }
}
