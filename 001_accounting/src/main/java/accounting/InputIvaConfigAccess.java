/*
 * Declares a package-private class with no fields, constructors or methods of its own.
 */
package accounting;

class InputIvaConfigAccess {}
