/*
 * Declares an empty package-private class with no fields or methods.
 */
package accounting;

class UpdateStub {
}
