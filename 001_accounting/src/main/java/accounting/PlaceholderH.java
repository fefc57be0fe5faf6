package accounting;

/**
 * Declares an empty package-private class with only the default constructor.
 */
class PlaceholderH {}
