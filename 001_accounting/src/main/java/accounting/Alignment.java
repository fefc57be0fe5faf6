package accounting;

/** Alineación horizontal de un texto o imagen dentro de su rectángulo. */
public enum Alignment {
	LEFT,
	CENTER,
	RIGHT
}
