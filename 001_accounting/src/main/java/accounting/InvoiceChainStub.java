/*
 * Declares an empty package-private class in the accounting package, without fields or methods.
 */
package accounting;

class InvoiceChainStub {
}
