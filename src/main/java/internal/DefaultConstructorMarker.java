package internal;

/**
 * Marks the synthetic constructor of a companion; it is only ever passed as null.
 */
public final class DefaultConstructorMarker {
   private DefaultConstructorMarker() {
   }
}
