/*
 * Declares a package-private class with no fields, methods or constructors.
 */
package accounting;

class EmptyPlaceholder
{
}
