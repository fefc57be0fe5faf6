package accounting;

/**
 * A package-private class with no fields, constructors or methods of its own.
 */
class ScaledIvaConfigAccess {}
