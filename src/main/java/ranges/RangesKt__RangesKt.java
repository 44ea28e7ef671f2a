package ranges;

/**
 * Base of the package-private implementation class; it holds no members of its own.
 */
class RangesKt__RangesKt {
}
