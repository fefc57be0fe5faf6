/*
 * An empty class with no fields or methods in package accounting.
 */
package accounting;

class FileDebugMarker {

}
