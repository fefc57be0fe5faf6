/*
 * Empty package-private class with no members, state or behavior.
 */
package accounting;

class NullMarker {}
