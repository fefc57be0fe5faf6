package accounting;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import lib.util.BackgroundRunner;
import lib.util.SystemInfo;

/**
 * Trabajo de un proceso en segundo plano. Al crearlo se abre su ventana, que muestra los mensajes de
 * progreso y permite cancelarlo, y se ejecuta {@link #execute()}. Si termina bien se confirma en la base de
 * datos; si se cancela o falla se deshace y, si falla, se muestra el error.
 */
public abstract class DatabaseTask {

	private final BaseAction owner;
	private final BaseFrame frame;
	private final JTextArea output = new JTextArea(12, 50);
	private final StatusLabel2 status = new StatusLabel2("Procesando...");
	private final JButton button = new JButton("Cancelar");
	private volatile boolean active = true;
	private volatile boolean finished;

	protected DatabaseTask(BaseAction owner) {
		this.owner = owner;
		frame = new BaseFrame(owner.getApp(), owner.getTitle());
		output.setEditable(false);
		button.addActionListener(e -> {
			if (finished)
				frame.close();
			else
				cancel();
		});
		frame.getContentPane().add(new JScrollPane(output), BorderLayout.CENTER);
		frame.getContentPane().add(status, BorderLayout.NORTH);
		frame.getContentPane().add(button, BorderLayout.SOUTH);
		frame.setPreferredSize(new Dimension(480, 320));
		EventQueue.invokeLater(() -> {
			frame.open();
			BackgroundRunner.start(this::run);
		});
	}

	/** El trabajo; comprueba {@link #isActive()} para atender la cancelación. */
	public abstract void execute() throws SQLException;

	private void run() {
		Connection conn = getConnection();
		try {
			execute();
			if (active)
				conn.commit();
			else
				conn.rollback();
			show(active ? "Proceso terminado." : "Proceso cancelado.");
		} catch (Throwable e) {
			try {
				conn.rollback();
			} catch (SQLException ex) {
				SystemInfo.log(ex);
			}
			if (active) {
				show("Error: " + SystemInfo.messageOf(e));
				owner.getApp().reportFailure(e);
			} else
				show("Proceso cancelado.");
		} finally {
			finish();
		}
	}

	public Connection getConnection() {
		return owner.getConnection();
	}

	/** Si el trabajo debe seguir: no se ha cancelado. */
	public boolean isActive() {
		return active && !Thread.currentThread().isInterrupted();
	}

	public boolean isRunning() {
		return isActive();
	}

	/** Detiene el trabajo: deja de estar activo y se cancela la sentencia en curso. */
	public void cancel() {
		active = false;
		status.setText("Cancelando...");
		Runnable handler = owner.getApp().getCancelHandler();
		if (handler != null)
			handler.run();
	}

	/** Muestra el mensaje de progreso. */
	public void publish(String message) {
		EventQueue.invokeLater(() -> {
			output.append(message + "\n");
			status.setText(message);
		});
	}

	public void addMessage(String message) {
		publish(message);
	}

	public void addOutput(String message) {
		publish(message);
	}

	private void show(String message) {
		EventQueue.invokeLater(() -> status.setText(message));
	}

	/** Da el trabajo por terminado: el botón de cancelar pasa a cerrar la ventana. */
	public void finish() {
		finished = true;
		EventQueue.invokeLater(() -> button.setText("Cerrar"));
	}
}
