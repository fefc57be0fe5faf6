/*
 * Package-private class with no fields, methods or declared constructors.
 */
package accounting;

class Marker3
{
}
