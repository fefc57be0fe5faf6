package accounting;

/**
 * Datos de la memoria abreviada (CALL MEMORIA_ABREVIADA): la memoria abreviada imprime las mismas notas que la de
 * PYMES (AbridgedMemoryReport, MemoriaNotes), así que sus datos son los mismos que da MEMORIA_PYMES.
 */
public class AbridgedAnnualReport extends SmeAnnualReport {
}
