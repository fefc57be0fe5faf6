/*
 * Lists three vertical alignments; copyValues returns a fresh array callers may change.
 */
package accounting;

public enum VerticalAlign {
	TOP,
	CENTER,
	BOTTOM;

	public static VerticalAlign[] copyValues() {
		return values().clone();
	}
}
