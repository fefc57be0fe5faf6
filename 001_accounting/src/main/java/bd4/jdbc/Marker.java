/*
 * Declares an empty package-private class with no members or behavior.
 */
package bd4.jdbc;

class Marker
{
}
