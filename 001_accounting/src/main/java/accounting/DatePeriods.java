package accounting;

import lib.util.XDate;

/** Periodo de fechas de un diálogo: la de inicio no puede ser posterior a la de fin. */
final class DatePeriods {

	private DatePeriods() {
	}

	static void link(AppDialog dialog, DateField start, DateField end) {
		dialog.addValidator(() -> {
			XDate from = (XDate) start.getObject(), to = (XDate) end.getObject();
			if (from != null && to != null && from.compareTo(to) > 0)
				throw new ValidationException("La fecha de inicio es posterior a la de fin.");
		});
	}
}
