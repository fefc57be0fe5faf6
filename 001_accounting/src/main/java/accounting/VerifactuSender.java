/*
 * Runs a background thread that sends each chain's queued VERI*FACTU records in batches of up to
 * 1000 and stores the service's answers. Callers register a chain's context with startRequest and
 * then queue record numbers through submitChainUnits or sendIds. processQueue picks one ready
 * chain while holding the lock, and sendBatch sends it outside the lock on its own connection. The
 * maps and flags are shared with callers and are only touched while holding guard, whose signal
 * wakes the waiting thread. A failed batch parks the chain in errors until startRequest or a
 * successful send clears it, and any throwable that escapes the loop shuts the whole service down.
 */
package accounting;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import bd4.jdbc.DbSession;
import lib.util.IntRange;
import lib.util.LockFactory;
import lib.util.LockHandle;
import lib.util.XDate;
import lib.util.XMap;
import lib.util.XTime;

// Envía por lotes los registros pendientes a VERI*FACTU, procesando y
// reintentando las facturas en una cola interna y guardando resultados y
// errores en las tablas VRFTCAD, VRFTFAC, VRFTNUL y VRFTENV.
final class VerifactuSender implements Runnable {

  // Estructuras compartidas entre hilos, protegidas por el LockFactory.
  private final Map<String,VerifactuContext> queue = new HashMap<>();
  /**
   * Last error text per chain, built by submitErrorHandler. While a chain has an entry here,
   * sendIds drops its new numbers and startRequest replaces its context.
   */
  private final Map<String,String> errors = new HashMap<>();
  /**
   * Record numbers waiting per chain. LinkedHashMap order makes processQueue a round robin,
   * because every entry it takes off the front and does not send goes back at the end.
   */
  private final Map<String,IntRange> pending = new LinkedHashMap<>();
  /**
   * SimpleDateFormat is not thread-safe, but it is used only by isDue, which runs only on the
   * sender thread through processQueue and sendBatch.
   */
  private final SimpleDateFormat dateFormat = VerifactuContext.createIsoFormat();
  private final LockFactory guard = new LockFactory();
  /**
   * Set to false only when run ends on a throwable, and never set back. From then on sendIds
   * ignores work, submitChainUnits and startRequest throw, and getErrorMessageJSON reports
   * inactiveMessage.
   */
  private boolean active = true;
  /**
   * The throwable that stopped run; inactiveMessage appends its stack trace.
   */
  private Throwable failure;

  @Override
  public void run() {
    // processQueue never returns except by throwing, so the loop only ends on a throwable. All
    // maps are then emptied under the lock, so callers see an inactive service rather than stale
    // state.
    try {
      while (true) {
        processQueue();
      }
    }
    catch (Throwable ex) {
      try (LockHandle h = guard.lock()) {
        queue.clear();
        errors.clear();
        pending.clear();
        active = false;
        failure = ex;
      }
    }
  }

  // Espera hasta que haya una cadena lista para enviar y la envía.
  private void processQueue() throws InterruptedException {
    String cadena = null;
    IntRange historicos = null;
    VerifactuContext ck = null;
    try (LockHandle h = guard.lock()) {
      while (true) {
        // One hour in milliseconds as the longest wait. It is lowered to the smallest remaining
        // time of any chain that is not ready yet.
        long wait = 60 * 60 * 1000;
        int count = pending.size();
        // Runs exactly count times, so each chain is looked at once per pass even though entries
        // are put back at the end. Example: with pending A (3 numbers) then B (1200), A is not
        // ready and goes back with its remaining time as wait; B is cut to its first 1000, and the
        // other 200 go back after A.
        for (int i = 0; i < count; ++i) {
          Map.Entry<String,IntRange> item = nextEntry();
          cadena = item.getKey();
          historicos = item.getValue();
          ck = queue.get(cadena);
          int enviar = historicos.size();
          // A full batch of 1000, or a context that reports it is not active, is sent now. The
          // entry stays out of pending, so this send owns those numbers.
          if (enviar == 1000 || !ck.isActive())
            break;
          if (enviar > 1000) {
            IntRange resto = historicos.tailFrom(1000);
            historicos = historicos.subRange(0, 1000);
            pending.put(cadena, resto);
            break;
          }
          wait = Math.min(wait, ck.getRemainingMillis());
          pending.put(cadena, historicos);
          cadena = null;
          historicos = null;
          ck = null;
        }
        // A chain was picked, so the lock is left with cadena, historicos and ck set.
        if (cadena != null)
          break;
        // await releases the lock until sendIds or submitChainUnits signal. When entries are
        // pending, the timed wait ends after the shortest remaining time, so that chain gets
        // checked again.
        if (count == 0)
          h.await(); // Si no hay cadenas pendientes nos esperamos indefinidamente.
        else
          h.await(wait);
      }
    }
    // El envío se hace fuera del bloqueo.
    sendBatch(ck, cadena, historicos);
  }

  // Extrae el primer elemento de la cola de pendientes.
  private Map.Entry<String, IntRange> nextEntry() {
    // pending must not be empty, or next() throws. processQueue only calls this count times.
    Iterator<Map.Entry<String,IntRange>> iterator = pending.entrySet().iterator();
    Map.Entry<String, IntRange> item = iterator.next();
    iterator.remove();
    return item;
  }

  void submitErrorHandler(String cadena, Throwable ex) {
    // Si el fallo no tiene ningún mensaje se usa su descripción.
    String message = ex.getMessage();
    if (message == null)
      message = ex.toString();
    StringWriter writer = new StringWriter();
    PrintWriter printer = new PrintWriter(writer);
    // The "#StackTrace#" line separates the message from the trace in the stored text.
    printer.println(message);
    printer.println("#StackTrace#");
    ex.printStackTrace(printer);
    String texto = writer.toString();

    try (LockHandle h = guard.lock()) {
      // Dropping the chain's pending numbers while recording the error means later sendIds calls
      // for it are ignored until the error is cleared.
      pending.remove(cadena);
      errors.put(cadena, texto);
    }
  }

  // Devuelve el error de esta cadena, o el del servicio si está inactivo.
  String getErrorMessageJSON(String cadena) {
    try (LockHandle h = guard.lock()) {
      // Returns null when the chain has no recorded error.
      return active ? errors.get(cadena) : inactiveMessage();
    }
  }

  void sendIds(String cadena, IntRange pendientes) {
    try (LockHandle h = guard.lock()) {
      // Returns silently when inactive, whereas submitChainUnits and startRequest throw.
      if (!active)
        return;
      IntRange historicos = this.pending.get(cadena);
      if (historicos == null) {
        // A chain that has a recorded error and no pending entry drops the new numbers.
        if (errors.containsKey(cadena))
          return;
        this.pending.put(cadena, historicos = new IntRange());
      }
      // Adds the numbers to any range already queued, then wakes processQueue.
      historicos.append(pendientes);
      h.signal();
    }
  }

  void submitChainUnits(String cadena, IntRange historicos) throws SQLException {
    try (LockHandle h = guard.lock()) {
      if (!active)
        throw new SQLException(inactiveMessage());
      // The highest submitted number becomes the retry count, which the context from startRequest
      // must already hold. isDue then returns true for any batch whose first number is at or below
      // it. For example, numbers 5 to 9 set it to 9, so a batch starting at 7 counts as due.
      queue.get(cadena).setRetryCount(Integer.valueOf(historicos.last()));
      // Fails when the chain already has pending numbers, so a chain may only be submitted while
      // nothing is queued for it.
      if (pending.containsKey(cadena))
        throw new AssertionError();
      pending.put(cadena, historicos);
      h.signal();
    }
  }

  boolean startRequest(DbSession session, String cadena, boolean isMainInvoice) throws SQLException {
    // Si la cadena ya tiene una sesión sin error, solo se actualiza cuando se
    // pide; si no, se crea una sesión nueva y se descartan su error y sus
    // registros pendientes.
    try (LockHandle h = guard.lock()) {
      if (!active)
        throw new SQLException(inactiveMessage());
      VerifactuContext ck = queue.get(cadena);
      if (ck != null && !errors.containsKey(cadena)) {
        if (isMainInvoice)
          ck.initialize(session);
        // false means the existing context was kept. true means a fresh context and a chain with
        // no error and nothing queued.
        return false;
      }
      queue.put(cadena, new VerifactuContext(session));
      errors.remove(cadena);
      pending.remove(cadena);
      return true;
    }
  }

  boolean startLockedOutRequest(String cadena) {
    // Aplaza una hora el siguiente envío de la cadena y la quita de la cola.
    try (LockHandle h = guard.lock()) {
      VerifactuContext ck = queue.get(cadena);
      if (ck == null)
        return false;
      ck.extendTimeout(60 * 60);
      // Removing the pending entry discards those numbers; the chain is queued again only by a
      // later sendIds or submitChainUnits.
      pending.remove(cadena);
      return true;
    }
  }

  /**
   * Reads failure without taking the lock itself. Every caller calls it while already holding
   * guard.
   */
  private String inactiveMessage() {
    StringWriter writer = new StringWriter();
    PrintWriter printer = new PrintWriter(writer);
    printer.println("ERROR: el servicio de envío a VERI*FACTU está inactivo.");
    if (failure != null) {
      printer.println("#StackTrace#");
      failure.printStackTrace(printer);
    }
    return writer.toString();
  }

  // Devuelve la sesión para la cadena indicada.
  VerifactuContext getIssuerContext(String cadena) {
    try (LockHandle h = guard.lock()) {
      // Returns null when startRequest has not registered the chain.
      return queue.get(cadena);
    }
  }

  // Envía un lote de registros de la cadena en una conexión propia y guarda
  // el resultado.
  private void sendBatch(VerifactuContext ck, String cadena, IntRange historicos) {
    // Each batch opens its own connection with autocommit off. The VRFTENV log, the VRFTCAD states
    // and the IVAREP marks are therefore committed together, or not committed at all.
    try (Connection conn = DbSession.open(cadena, "DBA")) {
        conn.setAutoCommit(false);
        try (
          PreparedStatement selectStatement = prepareSelect(conn);
          PreparedStatement updateStatement = prepareUpdateRecord(conn);
          PreparedStatement updateInvoiceStatement = prepareUpdateInvoice(conn);
          AeatConnection builder = new AeatConnection(ck.getEndpoint())) {
          // The array keeps the order of historicos, and saveResults expects the response's
          // per-record results in that same order.
          Json[] records = toRecords(selectStatement, historicos);
          VerifactuRequest enviados = new VerifactuRequest(ck.getCompanyName(), ck.getTaxId(),
            ck.getVerifactuEndDate(), isDue(ck, historicos, records));
          for (Json registro : records)
            enviados.addInvoice(registro);
          saveResults(ck, conn, selectStatement, updateStatement, updateInvoiceStatement, historicos, enviados, builder.send(enviados));
          conn.commit();
          // Tras un envío correcto se descarta el error anterior de la cadena.
          try (LockHandle h = guard.lock()) {
            errors.remove(cadena);
          }
        }
        catch (AssertionError | Exception ex) {
          submitErrorHandler(cadena, ex);
          InvoiceChainRecorder.lockAndSubmit(conn, cadena);
        }
    }
    catch (AssertionError | Exception ex) {
      submitErrorHandler(cadena, ex);
    }
  }

  private PreparedStatement prepareSelect(Connection conn) throws SQLException {
    // The one parameter is bound by queryInvoice to a record number. The *= operators are
    // old-style left outer joins, so the VRFTCAD row comes back even without a matching invoice
    // (F) or annulment (N), with their key columns null.
    return conn.prepareStatement(
      "SELECT DESCRIP," +
        "F.ANYO,F.SERIE,F.NUMERO," +
        "N.ANYO,N.SERIE,N.NUMERO " +
      "FROM VRFTCAD,VRFTFAC F,VRFTNUL N " +
      "WHERE CADENA=? AND CADENA*=F.CADENA AND CADENA*=N.CADENA");
  }

  private PreparedStatement prepareUpdateRecord(Connection conn) throws SQLException {
    // Parameters in order: batch log id, status text, message and record number.
    return conn.prepareStatement(
      "UPDATE VRFTCAD SET ENVIO=?,ESTADO=?,DESCRIP=? WHERE CADENA=?");
  }

  private PreparedStatement prepareUpdateInvoice(Connection conn) throws SQLException {
    return conn.prepareStatement(
      "UPDATE IVAREP SET TRIBPDTENV=TRUE WHERE ANYO=? AND SERIE=? AND NUMERO=?");
  }

  private void markInvoicePending(
      PreparedStatement selectStatement,
      PreparedStatement updateInvoiceStatement,
      Integer historico) throws SQLException {
    // The key comes from the invoice columns; when F.ANYO is null, the annulment key from N is
    // used instead.
    ResultSet rs = queryInvoice(selectStatement, historico);
    Integer anyo = (Integer)rs.getObject("F.ANYO");
    String serie = rs.getString("F.SERIE");
    Integer numero = (Integer)rs.getObject("F.NUMERO");
    if (anyo == null) {
      anyo = (Integer)rs.getObject("N.ANYO");
      serie = rs.getString("N.SERIE");
      numero = (Integer)rs.getObject("N.NUMERO");
      // Sin factura ni anulación asociada no hay nada que marcar.
      if (anyo == null)
        return;
    }
    int i = 1;
    updateInvoiceStatement.setObject(i++, anyo);
    updateInvoiceStatement.setObject(i++, serie);
    updateInvoiceStatement.setObject(i++, numero);
    // Updating zero rows throws, which fails the whole batch before the commit.
    if (updateInvoiceStatement.executeUpdate() == 0)
      throw new SQLException("No se ha podido actualizar la factura: " + anyo + '-' + serie + '.' + numero);
  }

  private Json[] toRecords(
      PreparedStatement selectStatement,
      IntRange historicos) throws SQLException {
    // Load the stored record of each pending entry.
    int i = 0;
    Json[] records = new Json[historicos.size()];
    Iterator<Integer> iterator = historicos.intIterator();
    while (iterator.hasNext()) {
      int historico = iterator.next();
      records[i++] = loadRecord(selectStatement, Integer.valueOf(historico));
    }
    return records;
  }

  private boolean isDue(VerifactuContext ck, IntRange missing, Json[] records) throws ParseException {
    // A batch that starts at or below the retry count set by submitChainUnits is due without
    // looking at any times.
    if (ck.getRetryCount() >= missing.first())
      return true;
    // Due when the oldest record was generated more than 235 seconds ago.
    long inicio = System.currentTimeMillis();
    // Only entries with a RegistroAlta map count. If none has one, inicio stays at the current
    // time and the result is false. A date that fails to parse throws and fails the batch.
    for (Json record : records) {
      XMap registro = record.getMap("RegistroAlta");
      if (registro != null) {
        String datoTiempo = registro.getString("FechaHoraHusoGenRegistro");
        long logTiempo = dateFormat.parse(datoTiempo).getTime();
        if (inicio > logTiempo)
          inicio = logTiempo;
      }
    }
    // Example: a record generated 240 seconds ago gives 240000 > 235000, so the batch is due; one
    // generated 200 seconds ago does not.
    return System.currentTimeMillis() - inicio > 235 * 1000;
  }

  private Json loadRecord(PreparedStatement selectStatement, Integer historico) throws SQLException {
    return Json.parse(queryInvoice(selectStatement, historico).getString("DESCRIP"));
  }

  private ResultSet queryInvoice(PreparedStatement selectStatement, Integer historico) throws SQLException {
    selectStatement.setObject(1, historico);
    ResultSet resultSet = selectStatement.executeQuery();
    if (!resultSet.next())
      throw new SQLException("No se ha encontrado la factura.");
    return resultSet;
  }

  private void saveResults(
      VerifactuContext ck,
      Connection conn,
      PreparedStatement selectStatement,
      PreparedStatement updateStatement,
      PreparedStatement updateInvoiceStatement,
      IntRange historicos,
      AeatMessage enviados,
      AeatMessage xml) throws SQLException {
  // Guarda el envío en VRFTENV y el estado de cada registro en VRFTCAD.
    String estado;
    String mensaje;
    // insertLog and buildResultText share one forward iterator over the response nodes. insertLog
    // consumes the header part, then buildResultText reads one record's result per number, in the
    // order the records were added.
    Iterator<XmlNode> iterator = xml.iterator();
    Integer id = insertLog(ck, conn, enviados, xml, iterator);
    Iterator<Integer> historicoIterator = historicos.intIterator();
    while (historicoIterator.hasNext()) {
      int historico = historicoIterator.next();
      estado = buildResultText(iterator);
      mensaje = null;
      // The first line becomes ESTADO and the rest becomes DESCRIP. For example, "Incorrecto\nD\n
      // Código de error: C\nTipo de operación: T" stores "Incorrecto" and the remaining three
      // lines. A plain "Correcto" leaves mensaje null, so DESCRIP is set to null.
      int i = estado.indexOf('\n');
      if (i != -1) {
        mensaje = estado.substring(i + 1);
        estado = estado.substring(0, i).trim();
      }
      i = 1;
      updateStatement.setObject(i++, id);
      updateStatement.setObject(i++, estado);
      updateStatement.setObject(i++, mensaje);
      updateStatement.setObject(i++, historico);
      if (updateStatement.executeUpdate() == 0)
        throw new SQLException("No se ha actualizado la cadena.");
      // Si uno de los registros no es correcto, marcamos la factura en la
      // tabla IVAREP.
      if (!"Correcto".equals(estado))
        markInvoicePending(selectStatement, updateInvoiceStatement, historico);
    }
  }

  private Integer insertLog(
      VerifactuContext ck,
      Connection conn,
      AeatMessage enviados,
      AeatMessage xml,
      Iterator<XmlNode> iterator) throws SQLException {
    // Searches in the order the response lists them: the CSV, then the wait time, then the send
    // state. When there is no CSV, the state is not searched and the send is logged as
    // "Incorrecto".
    String csv = findCsv(iterator);
    int tiempoEspera = parseWaitTime(iterator);
    String estadoEnvio = csv == null ? "Incorrecto" : findSendState(iterator);
    // Pushes the chain's next send back by the wait time the response returned, which is 60 when
    // it is missing or not a number.
    ck.extendTimeout(tiempoEspera);
    try (PreparedStatement updateStatement =
        DbSession.buildInsert(conn, "VRFTENV",
          "FECHA", "HORA", "CSV", "ESTADO", "XMLENV", "XMLRES",
          "INDEX", "CODIGO")) {
      int i = 1;
      long now = System.currentTimeMillis();
      updateStatement.setObject(i++, new XDate(now));
      updateStatement.setObject(i++, new XTime(now));
      updateStatement.setObject(i++, csv);
      updateStatement.setObject(i++, estadoEnvio);
      updateStatement.setObject(i++, enviados.toString());
      updateStatement.setObject(i++, xml.toString());
      return updateStatement.executeUpdate();
    }
  }

  // Busca el CSV de la respuesta; un fallo SOAP o una cabecera sin CSV
  // devuelven null.
  private String findCsv(Iterator<XmlNode> iterator) {
    // Every node read here is consumed, so the later searches start right after the point where
    // this loop stopped.
    while (iterator.hasNext()) {
      XmlNode nodo = iterator.next();
      String nombre = nodo.getName();
      if (nombre.endsWith("faultstring"))
        return null;
      if (nombre.endsWith(":CSV"))
        return nodo.getValue();
      if (nombre.endsWith(":Cabecera"))
        return null;
    }
    return null;
  }

  private int parseWaitTime(Iterator<XmlNode> iterator) {
    try {
      String tiempoEspera = findValue(iterator, ":TiempoEsperaEnvio");
      return tiempoEspera == null ? 60
        : Integer.parseInt(tiempoEspera);
    }
    catch (NumberFormatException ex) {
      return 60;
    }
  }

  private String findSendState(Iterator<XmlNode> iterator) {
    String estado = findValue(iterator, ":EstadoEnvio");
    if (estado == null)
      return "Incorrecto";
    // Gives the spaced form stored in VRFTENV.ESTADO; any other value passes through unchanged.
    if (estado.equals("ParcialmenteCorrecto"))
      return "Parcialmente correcto";
    return estado;
  }

  private String buildResultText(Iterator<XmlNode> iterator) {
    StringBuilder builder = new StringBuilder();
    // TipoOperacion is searched before EstadoRegistro, and the error code before its description,
    // so these elements must appear in that order in each record's response. If one is missing,
    // findValue reads to the end and every later search returns null.
    String operacion = findValue(iterator, ":TipoOperacion");
    String estado = findValue(iterator, ":EstadoRegistro");
    if (estado == null)
      builder.append("Incorrecto");
    else if (estado.equals("AceptadoConErrores"))
      builder.append("Aceptado con errores");
    else
      builder.append(estado);
    // A missing status yields only "Incorrecto", with no detail lines.
    if (estado != null && !"Correcto".equals(estado)) {
      String codigo = findValue(iterator, ":CodigoErrorRegistro");
      builder
        .append('\n').append(findValue(iterator, ":DescripcionErrorRegistro"))
        .append("\n  Código de error: ").append(codigo)
        .append("\nTipo de operación: ").append(operacion);
    }
    return builder.toString();
  }

  // Busca un elemento en la lista a partir de la posición actual y obtiene su
  // valor.
  private String findValue(Iterator<XmlNode> iterator, String sufijo) {
    XmlNode node = findElement(iterator, sufijo);
    return node == null ? null : node.getValue();
  }

  // Busca un elemento en la lista a partir de la posición actual.
  private XmlNode findElement(Iterator<XmlNode> iterator, String sufijo) {
    // The matching node is consumed too. With no match, the iterator ends up exhausted.
    while (iterator.hasNext()) {
      XmlNode node = iterator.next();
      if (node.getName().endsWith(sufijo))
        return node;
    }
    return null;
  }
}
