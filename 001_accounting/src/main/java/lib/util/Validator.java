package lib.util;

/** Comprobación de un formulario; si falla lanza una excepción con el motivo. */

@FunctionalInterface
public interface Validator {
    void validate();
}
