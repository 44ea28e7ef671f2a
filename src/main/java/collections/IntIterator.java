package collections;

import java.util.Iterator;

/**
 * Iterator over ints: next() gives the boxed nextInt().
 */
public abstract class IntIterator implements Iterator<Integer> {
   @Override
   public final Integer next() {
      return nextInt();
   }

   public abstract int nextInt();
}
