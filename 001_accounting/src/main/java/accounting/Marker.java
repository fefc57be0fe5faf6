/*
 * Declares an empty package-private class with no members at all.
 */
package accounting;

class Marker {
}
