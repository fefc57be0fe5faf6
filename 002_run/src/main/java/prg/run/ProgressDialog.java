/*
 * Shows update progress bars, message boxes and yes/no questions with Swing, and falls back to
 * standard error when the environment is headless. All Swing work goes through onEdt, which runs
 * the task at once on the event dispatch thread and otherwise waits for it there, so the caller
 * receives a fully built dialog. open and showVerifying return a handle whose dialog and bar stay
 * null when headless; setProgress, hideDialog and closeDialog then do nothing. The handle travels
 * as Object and must come back as a ProgressDialog or null, or the cast throws ClassCastException.
 */
package prg.run;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.InvocationTargetException;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class ProgressDialog {

  /**
   * Both are set together on the event dispatch thread and are never set in headless mode; the
   * null checks below depend on this.
   */
  private JDialog dialog;
  private JProgressBar bar;

  private ProgressDialog() {
  }

  private static boolean headless() {
    return GraphicsEnvironment.isHeadless();
  }

  /**
   * An exception thrown by the task reaches the caller directly when already on the event thread,
   * but wrapped in InvocationTargetException when it goes through invokeAndWait.
   */
  private static void onEdt(Runnable task) throws InterruptedException, InvocationTargetException {
    if (SwingUtilities.isEventDispatchThread()) {
      task.run();
    } else {
      SwingUtilities.invokeAndWait(task);
    }
  }

  public static ProgressDialog open(String text, String name, int maximum)
      throws InterruptedException, InvocationTargetException {
    ProgressDialog result = new ProgressDialog();
    if (headless()) {
      System.err.println(text + " " + name);
      return result;
    }
    onEdt(() -> {
      // A maximum of 0 or less gives a 0..0 range with an indeterminate bar. For example, -1 shows
      // a moving bar with no fill.
      result.bar = new JProgressBar(0, Math.max(maximum, 0));
      result.bar.setIndeterminate(maximum <= 0);
      result.dialog = createDialog(text + " " + name, result.bar);
    });
    return result;
  }

  /**
   * Unlike open, the headless case prints nothing.
   */
  public static Object showVerifying(String name) throws InterruptedException, InvocationTargetException {
    ProgressDialog result = new ProgressDialog();
    if (headless()) {
      return result;
    }
    onEdt(() -> {
      result.bar = new JProgressBar();
      result.bar.setIndeterminate(true);
      result.dialog = createDialog("Verificando la actualización de " + name, result.bar);
    });
    return result;
  }

  private static JDialog createDialog(String text, JProgressBar bar) {
    // A null owner and a non-modal dialog let setVisible return at once, so the caller keeps
    // working while the dialog shows.
    JDialog result = new JDialog((java.awt.Frame) null, "Actualización", false);
    JPanel panel = new JPanel(new BorderLayout(0, 8));
    panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
    JLabel label = new JLabel(text);
    label.setFont(Ui.font);
    panel.add(label, BorderLayout.NORTH);
    panel.add(bar, BorderLayout.CENTER);
    result.setContentPane(panel);
    // The window's close button is ignored, so only hideDialog or closeDialog take the dialog
    // away.
    result.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    result.pack();
    // Widens a narrow dialog to at least 360 pixels; a packed width of 250 becomes 360 and the
    // height is kept.
    result.setSize(Math.max(result.getWidth(), 360), result.getHeight());
    result.setLocationRelativeTo(null);
    result.setVisible(true);
    return result;
  }

  public void setProgress(int value) {
    if (bar != null) {
      // invokeLater queues the update without blocking a worker thread, and the queued updates
      // apply in call order.
      SwingUtilities.invokeLater(() -> bar.setValue(value));
    }
  }

  /**
   * Only hides the window; the JDialog is kept, and a later closeDialog still disposes it.
   */
  public static void hideDialog(Object dialog) throws InterruptedException, InvocationTargetException {
    ProgressDialog pd = (ProgressDialog) dialog;
    if (pd != null && pd.dialog != null) {
      onEdt(() -> pd.dialog.setVisible(false));
    }
  }

  public static void closeDialog(Object dialog) throws InterruptedException, InvocationTargetException {
    ProgressDialog pd = (ProgressDialog) dialog;
    if (pd != null && pd.dialog != null) {
      onEdt(() -> pd.dialog.dispose());
      // Runs after the disposal has finished, because onEdt waits. With the field cleared, a
      // second closeDialog does nothing.
      pd.dialog = null;
    }
  }

  private static void message(String title, String text, int type)
      throws InterruptedException, InvocationTargetException {
    if (headless()) {
      System.err.println(title + ": " + text);
      return;
    }
    onEdt(() -> JOptionPane.showMessageDialog(null, text, title, type));
  }

  public static void showError(Throwable ex) throws InterruptedException, InvocationTargetException {
    // An exception with a null or empty message is shown by its toString, which gives at least its
    // class name.
    String msg = ex.getMessage();
    if (msg == null || msg.isEmpty()) {
      msg = ex.toString();
    }
    message("Error", msg, JOptionPane.ERROR_MESSAGE);
  }

  public static void warnCertificateChanged(String name, CertInfo cert)
      throws InterruptedException, InvocationTargetException {
    message("Advertencia de seguridad", "La actualización de " + name
        + " está firmada por otro certificado:\n" + cert.subjectName()
        + "\nVerificado por: " + cert.issuerName(), JOptionPane.WARNING_MESSAGE);
  }

  public static void warnVerificationFailed(String name, Exception ex)
      throws InterruptedException, InvocationTargetException {
    message("Advertencia de seguridad", "No se ha podido verificar la firma de la actualización de "
        + name + ":\n" + ex.getMessage(), JOptionPane.WARNING_MESSAGE);
  }

  public static boolean confirm(String title, String html) throws InterruptedException, InvocationTargetException {
    if (headless()) {
      // Tags become spaces and runs of spaces collapse, so "<b>Update</b> now" prints as "Update
      // now". With no one to answer, the result is no.
      System.err.println(title + ": " + html.replaceAll("<[^>]*>", " ").replaceAll(" +", " ").trim());
      return false;
    }
    // A one-element array carries the answer out of the lambda, which cannot assign a local
    // variable.
    boolean[] result = new boolean[1];
    onEdt(() -> result[0] = JOptionPane.showConfirmDialog(null, html, title, JOptionPane.YES_NO_OPTION,
        JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION);
    return result[0];
  }
}
