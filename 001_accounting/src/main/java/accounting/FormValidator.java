package accounting;

import lib.util.CurrentSupplier;
import lib.util.Validator;

/** Lo que admite comprobaciones de sus datos: las de un campo y las del conjunto. */
public interface FormValidator {

	void addValidator(CurrentSupplier field, Validator validator);

	void addValidator(Validator validator);
}
