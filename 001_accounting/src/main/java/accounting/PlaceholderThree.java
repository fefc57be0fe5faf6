/*
 * Empty package-private class with no fields, constructors of its own or methods.
 */
package accounting;

class PlaceholderThree {}
