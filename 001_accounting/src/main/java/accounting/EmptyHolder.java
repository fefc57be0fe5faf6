package accounting;

/**
 * Package-private class declaring no fields or methods, so it holds no state.
 */
class EmptyHolder {
}
