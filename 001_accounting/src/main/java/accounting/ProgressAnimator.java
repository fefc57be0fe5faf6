package accounting;

/** Puntos que avanzan en el título del diálogo de progreso mientras el informe se calcula; se para al cerrarlo. */
public class ProgressAnimator extends ProgressMonitor {

	public ProgressAnimator(ProgressDialog dialog, String name) {
		super(dialog, name);
	}

	@Override
	String title(String name, long seconds) {
		return name + "  " + ".".repeat((int) (seconds % 4));
	}
}
