/*
 * Declares an empty package-private class that holds no state or behavior.
 */
package bd4.jdbc;

class Placeholder
{}
