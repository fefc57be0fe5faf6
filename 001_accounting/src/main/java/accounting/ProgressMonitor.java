package accounting;

import javax.swing.Timer;

/** Muestra en el título de la ventana de un trabajo el tiempo que lleva, hasta que se para. */
public class ProgressMonitor {
	private final BaseDialog2 frame;
	private final String name;
	private final Timer timer;
	private long startTime;

	public ProgressMonitor(BaseDialog2 frame, String name) {
		this.frame = frame;
		this.name = name;
		timer = new Timer(1000, e -> tick());
	}

	public void start() {
		startTime = System.currentTimeMillis();
		timer.start();
	}

	public void stop() {
		timer.stop();
		frame.setTitle(name);
	}

	void tick() {
		if (frame.isClosed())
			timer.stop();
		else
			frame.setTitle(title(name, (System.currentTimeMillis() - startTime) / 1000));
	}

	String title(String name, long seconds) {
		return String.format("%s  -  %d:%02d", name, seconds / 60, seconds % 60);
	}
}
