/*
 * Configures and launches one report run: it holds page size, margins, orientation, title, copies
 * and the chosen output destination, then either opens an attached frame or dialog or builds a
 * worker through createWorker. The worker is started on its own when threaded, or handed to the
 * owner's runTask. The destination begins as a plain value holder and can be swapped once for a
 * combo field, which keeps the current value. A file target registered before or after that swap
 * becomes an extra combo item. Static helpers lay rows out over a head table and repeating tail
 * pages with a notes column "FMT_OBSERV", using null rows as blanks, and draw boxes, watermarks
 * and titles on a page canvas.
 */
package accounting;

import bd4.jdbc.SQLQuery;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.JPanel;

import lib.util.CurrentSupplier;
import lib.util.ThrowingRunnable;
import lib.util.ValueHolder;
import lib.util.XArray;

public abstract class ReportJob
{
	/**
	 * Weak reference, so the job does not keep its owner reachable; once it is collected
	 * getParentWindow returns null and the methods that call through it throw
	 * NullPointerException.
	 */
	private WeakReference ownerRef;

	String title;
	AppDialog frame;
	DialogBase dialog;
	String destinationValue;
	boolean pageBreak = true;
	boolean stopOnError = true;
	boolean threaded = true;
	boolean hasCancel;
	int copies = 1;
	int sheets = 1;
	Rectangle bounds;
	/**
	 * setLandscape swaps the width and height of this Dimension object in place.
	 */
	Dimension pageSize = PageMetrics.getPageSize();
	Insets margins = PageMetrics.getMargins();
	boolean landscape = true;
	private static final Insets NO_MARGINS = new Insets(0, 0, 0, 0);
	String mailTarget;
	/**
	 * Starts as a plain holder with "Pantalla"; prepareDestination replaces it with a ComboField
	 * at most once.
	 */
	private CurrentSupplier destination = new ValueHolder("Pantalla");
	String fileName;
	String fileExtension;

	public ReportJob(AppContext owner, String title)
	{
		ownerRef = new WeakReference(owner);
		this.title = title;
		// Fixed when the job is built, from whether the owner had a cancel handler at that moment.
		hasCancel = owner.getCancelHandler() != null;
	}

	public void resetMargins()
	{
		margins = NO_MARGINS;
	}

	public void setLandscape(boolean landscape)
	{
		// XOR is true only when the orientation really changes, so repeated calls do not swap
		// twice; for example 800x600 with setLandscape(false) becomes 600x800, and a second false
		// call leaves it as it is.
		if(this.landscape ^ landscape)
		{
			this.landscape = landscape;
			int height = pageSize.width;
			pageSize.width = pageSize.height;
			pageSize.height = height;
		}
	}

	public void setCopies(int copies)
	{
		this.copies = copies;
	}

	public void setSheets(int sheets)
	{
		this.sheets = sheets;
	}

	public void setThreaded(boolean threaded)
	{
		// Turning threading off also clears stopOnError; turning it back on does not restore it.
		if(!threaded) stopOnError = false;
		this.threaded = threaded;
	}

	public CurrentSupplier destinationAccessor()
	{
		return new DestinationAccessor(this);
	}

	public void setDestinationValue(Object value)
	{
		// "Mail" is kept apart in mailTarget and never written into destination, so the holder or
		// combo keeps its previous value; any other value clears mailTarget.
		if("Mail".equals(value))
			mailTarget = "Mail";
		else
		{
			mailTarget = null;
			destination.setObject(value);
		}
	}

	public String getDestinationValue()
	{
		// A non-String value stored through setDestinationValue would make this cast throw
		// ClassCastException.
		return (mailTarget != null)? mailTarget: (String) destination.getObject();
	}

	private static ComboField buildDestination(boolean hasSeparate, boolean hasExcel)
	{
		ComboField field = new ComboField(false);
		field.addBlankItem();
		field.addItem("Pantalla");
		field.addItem("Impresora");
		field.addItem("PDF");
		if(hasSeparate) field.addItem("PDF separados");
		if(hasExcel) field.addItem("Excel");
		return field;
	}

	public ComboField getDestination()
	{
		// Lazily creates a combo without the separate-PDF and Excel options when none exists yet.
		return (destination instanceof ComboField)?
				(ComboField) destination: createDestination(false);
	}

	public ComboField createDestination(boolean hasExcel)
	{
		return prepareDestination(false, hasExcel);
	}

	public ComboField prepareDestination(boolean hasSeparate, boolean hasExcel)
	{
		// AssertionError is thrown directly, not through assert, so the one-time rule holds even
		// with assertions disabled.
		if(destination instanceof ComboField)
			throw new AssertionError("El campo destino s\u00f3lo se puede crear una vez.");
		// Read before the swap so the current selection carries over; while a mail target is set,
		// the value passed on is "Mail".
		Object value = getDestinationValue();
		destination = buildDestination(hasSeparate, hasExcel);
		// Adds the file target that setFileTarget registered before the combo existed.
		if(fileName != null)
			((ComboField) destination).addItem(fileName, "File");
		destination.setObject(value);
		return (ComboField) destination;
	}

	public JPanel buildDestinationPanel()
	{
		FormPanel2 panel = new FormPanel2();
		panel.setBorder(new SectionBorder());
		panel.addRow("Destino:", getDestination());
		return panel;
	}

	public JPanel createPanel(boolean hasExcel)
	{
		return buildPanel(false, hasExcel);
	}

	public JPanel buildPanel(boolean hasSeparate, boolean hasExcel)
	{
		// Creates the combo, so this must come before any getDestination call, or
		// prepareDestination throws.
		prepareDestination(hasSeparate, hasExcel);
		return buildDestinationPanel();
	}

	public void setFileTarget(String fileName, String fileExtension)
	{
		if(fileName == null || fileExtension == null) throw new NullPointerException();
		if(this.fileName != null)
			throw new AssertionError("Ya se a\u00f1adi\u00f3 el destino fichero.");
		this.fileName = fileName;
		this.fileExtension = fileExtension;
		// If the combo already exists the item goes in now; otherwise prepareDestination adds it
		// later.
		if(destination instanceof ComboField)
			((ComboField) destination).addItem(fileName, "File");
	}

	public void execute() throws EOFException, FileNotFoundException, InterruptedIOException,
		UnsupportedEncodingException, SocketException, SQLException
	{
		// Frame and dialog are used one at a time; with neither, the job runs at once with no
		// request.
		if(frame != null)
		{
			assert dialog == null;
			frame.open();
		}
		else if(dialog != null)
		{
			assert frame == null;
			dialog.showDialog();
		}
		else
		{
			assert frame == null && dialog == null;
			runJob(null);
		}
	}

	public void executeRequest(Record request) throws EOFException, FileNotFoundException,
		InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException
	{
		runJob(request);
	}

	void runJob(Record request) throws EOFException, FileNotFoundException,
		InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException
	{
		ExportableReportType worker = createWorker(request);
		// A non-threaded run goes through showMessage, which passes it to the owner's runTask.
		if(threaded) worker.start();
		else showMessage(worker::run);
	}

	public AppDialog getFrame()
	{
		return frame;
	}

	public AppContext getParentWindow()
	{
		return (AppContext) ownerRef.get();
	}

	public String getAppTitle()
	{
		return getParentWindow().getAppTitle();
	}

	public void setTitle(String title)
	{
		this.title = title;
		// The new title is also pushed to whichever window is attached.
		if(frame != null)
		{
			assert dialog == null;
			frame.setTitle(title);
		}
		else if(dialog != null)
		{
			assert frame == null;
			dialog.setTitle(title);
		}
	}

	public String getTitle()
	{
		return title;
	}

	public String getDocumentName(Record request)
	{
		return "documento";
	}
	public static void fillFields(SQLQuery query, int substr, ArrayList cols,
		PageCanvas page)
	{
		// The part of each name after the first substr characters is the query column, and the
		// full name is the page field; with substr 2, "h_total" reads column "total".
		for(String col : (ArrayList<String>) cols)
		{
			page.setField(col, query.get(col.substring(substr)));
		}
		page.setFieldList(cols);
	}

	public static void fillFieldsPlain(SQLQuery query, ArrayList cols, PageCanvas page)
	{
		fillFields(query, 0, cols, page);
	}

	/**
	 * Subclass hooks: the base returns null here and in the exporter and format hooks, and
	 * createPage throws unless overridden.
	 */
	public SQLQuery createQuery(Connection conn, Record request) throws SQLException
	{
		return null;
	}

	public PageSource createPage(Rectangle bounds, Connection conn, Record request)
		throws SQLException
	{
		throw new UnsupportedOperationException();
	}

	public PageSource createDefaultPage(Rectangle bounds, Connection conn, Record request)
	{
		return new HeaderedPage(bounds, getAppTitle(), getTitle());
	}

	public DelegatingWriter createExporter(CsvWriter reportFormat, Connection conn,
		Record request) throws IOException, SQLException
	{
		return null;
	}

	public ConsumerCloseable createFileExporter(File file, Connection conn,
		Record request) throws FileNotFoundException, UnsupportedEncodingException,
		SQLException
	{
		return null;
	}

	public PrintSettings createFormat()
	{
		return null;
	}

	public PrintSettings createFormatFor(Record request)
	{
		// Falls back to the format that does not depend on the request.
		return createFormat();
	}

	public ExportableReportType createWorker(Record request) throws EOFException,
		FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
		SocketException, SQLException
	{
		return new ExportableReportType(this, request);
	}

	public EmailMessage createEmail(Record request)
	{
		// fileName is null in the subject when no file target was set; the attachment is named
		// getDocumentName plus "." plus the extension.
		String subject = title + " - " + fileName;
		EmailMessage mail = new EmailMessage();
		mail.setSubject(subject);
		mail.setFileName(getDocumentName(request) + "." + fileExtension);
		mail.setFileType(fileExtension);
		return mail;
	}

	public void setBounds(int x, int y, int w, int h)
	{
		bounds = new Rectangle(x, y, w, h);
	}

	public Rectangle getBounds()
	{
		return bounds;
	}

	public static boolean needsSeparator(HeaderedTable headFormat,
		HeaderedTable tailFormat, XArray hashes)
	{
		int i = hashes.size();
		// False for an empty list or when the last entry is already a null separator; otherwise
		// true inside the head rows or away from the start of a tail page. With head 10 and tail
		// 20, 30 entries give (30-10)%20=0, so false.
		if(i == 0 || i > 0 && hashes.get(i - 1) == null) return false;
		int rc1 = headFormat.getRows();
		int rc2 = tailFormat.getRows();
		return i < rc1 || (i - rc1) % rc2 > 0;
	}

	private static int countPages(HeaderedTable defaultFmt, XArray obsFmt)
	{
		if(obsFmt.isEmpty()) return 0;
		int width = defaultFmt.getRows();
		int width_obs = defaultFmt.getRows("FMT_OBSERV");
		// When the notes rows differ from the table rows, the count is scaled and then rounded up
		// by line height; for example 10 notes, 40 table rows and 50 notes rows give 8, and with
		// line heights 12 and 10, 8*12/10=9<10 gives 9.
		if(width == width_obs) return obsFmt.size();
		assert width < width_obs;
		int pages = obsFmt.size() * width / width_obs;
		int lineHeight = FontStyle.NORMAL.getLineHeight();
		FontStyle obsFont = defaultFmt.getStyle("FMT_OBSERV");
		if(pages * lineHeight / obsFont.getLineHeight() < obsFmt.size()) ++pages;
		return pages;
	}

	public static void addLines(HeaderedTable headFormat, HeaderedTable tailFormat,
		String value, XArray lines, String rawData, boolean separable)
	{
		if(rawData == null) return;
		if(separable && needsSeparator(headFormat, tailFormat, lines)) lines.add(null);
		int rc1 = headFormat.getRows();
		int rc2 = tailFormat.getRows();
		LinkedList<String> formats = (LinkedList<String>) headFormat.splitText(value, rawData);
		for(String format : formats)
		{
			int len = lines.size();
			// Empty lines are dropped only where they would fall at the head boundary or on the
			// first row of a tail page.
			if(format.length() > 0 || len < rc1 || len > rc1
				&& (len - rc1) % rc2 > 0)
				lines.add(format);
		}
	}

	public static void addPageRows(HeaderedTable headFormat, HeaderedTable tailFormat,
		XArray rows, XArray hashes, XArray format, int startColumn)
	{
		if(hashes.size() > 0 && needsSeparator(headFormat, tailFormat, rows))
			rows.add(null);
		int preceding;
		HeaderedTable defaultFmt;
		// preceding counts rows already used on the current page, in the head section or within
		// the current tail page.
		if(rows.size() < headFormat.getRows())
		{
			preceding = rows.size();
			defaultFmt = headFormat;
		}
		else
		{
			preceding = (rows.size() - headFormat.getRows()) % tailFormat.getRows();
			defaultFmt = tailFormat;
		}
		int length = defaultFmt.getRows();
		int limit = defaultFmt.getRowLimit(startColumn);
		int avail = length - preceding;
		int diff = limit - preceding;
		int blanks = 0;
		int limitb = defaultFmt.getRowLimit(startColumn - defaultFmt.getRowOffset());
		int obsRows = countPages(defaultFmt, format);
		if(!format.isEmpty()) ++obsRows;
		int size = hashes.size();
		// A block that fits on one page but not in the space left is pushed to a fresh tail page
		// by padding with nulls; with length 20, preceding 15 and size 8, five nulls are added.
		if(size < length && avail < size)
		{
			while(preceding++ < length)
				rows.add(null);
			avail = tailFormat.getRows();
			diff = tailFormat.getRowLimit(startColumn);
		}
		// Blanks push the block down so it and the notes end at the row limit, for example diff
		// 12, size 5 and 3 notes rows give 4 blanks; otherwise, when the block fits and the notes
		// fit within limitb, the block is pushed to the bottom of the page.
		if(diff >= size + obsRows) blanks = diff - size - obsRows;
		else if(avail > size && obsRows - 1 <= limitb) blanks = avail - size;
		for(int i = 0; i < blanks; i++) rows.add(null);
		rows.addAll(hashes);
	}

	public static int countRows(HeaderedTable headFormat, HeaderedTable tailFormat,
		XArray hashes, XArray format, int startColumn)
	{
		int preceding;
		HeaderedTable defaultFmt;
		if(hashes.size() < headFormat.getRows())
		{
			preceding = hashes.size();
			defaultFmt = headFormat;
		}
		else
		{
			// Tail positions are shifted by one tail page; with head 10, tail 20 and 35 rows,
			// preceding 45 gives pages 2 and col 5.
			preceding = hashes.size() - headFormat.getRows() + tailFormat.getRows();
			defaultFmt = tailFormat;
		}
		int length = defaultFmt.getRows();
		int limit = defaultFmt.getRowLimit(startColumn);
		int obsPages = countPages(defaultFmt, format);
		// One extra row separates the notes when there are any, matching the increment in
		// addPageRows.
		int obsRows = obsPages == 0? 0: obsPages + 1;
		int size = defaultFmt.getRowOffset();
		int limitb2 = defaultFmt.getRowLimit(-size);
		int limitb = defaultFmt.getRowLimit(startColumn - size);
		int pages = preceding / length;
		int col = preceding % length;
		if(obsRows == 0) return pages + (col > limit? 2: 1);
		if(col > 0)
		{
			++pages;
			// Notes that fit on the current page add a page only if they cross the row limit;
			// otherwise the rows that fit after col are subtracted and full notes pages follow.
			if(col + obsRows <= length)
				return pages + (col + obsRows > limit? 1: 0);
			obsPages -= length - col - 1;
			assert obsPages > 0;
		}
		pages += obsPages / limitb2;
		int row = obsPages % limitb2;
		return pages + (row > limitb? 2: 1);
	}

	public static void applyStyle(HeaderedTable format, FontStyle style)
	{
		format.setStyle("FMT_OBSERV", style);
		format.update();
		// The notes column ends up hidden after the update.
		format.setVisible("FMT_OBSERV", false);
	}

	public static LinkedList getFormatList(HeaderedTable format, String obs)
	{
		return format.splitText("FMT_OBSERV", obs);
	}

	public static int notesWidth(HeaderedTable format)
	{
		return format.columnWidth("FMT_OBSERV");
	}

	public static int printRows(PageCanvas page, XArray lines, int baseRow,
		XArray format, int column)
	{
		// Returns the next unprinted index into format; nothing is drawn until baseRow reaches the
		// end of lines and at least one notes line is free.
		if(baseRow < lines.size() || page.getFreeLines("FMT_OBSERV") < 1) return column;
		int lastY = page.getLastY();
		if(page.getY() == page.getStartY())
		{
			lastY = 0;
			page.setLastY(0);
		}
		Rectangle size = page.getArea();
		// The box runs from lastY to the bottom of the area whenever it starts at the top or notes
		// remain.
		if(lastY == 0 || column < format.size())
			page.addShape(
				new RoundedBox(0, lastY, size.width, size.height - lastY,
				Color.white, PageMetrics.getMidGray()));
		if(column >= format.size()) return column;
		if(lastY > 0) page.newLine();
		// Stops when the page is full; calling again on the next page with the returned index
		// continues the list.
		while(page.getFreeLines("FMT_OBSERV") > 0 && column < format.size())
		{
			page.setField("FMT_OBSERV", format.get(column++));
			page.newLine();
		}
		return column;
	}

	public static boolean hasSpace(PageCanvas page, int height)
	{
		return page.getArea().height - page.getY() >= height;
	}

	public static void drawDraftWatermark(PageCanvas page)
	{
		drawWatermark(page, "BORRADOR");
	}

	public static void drawWatermark(PageCanvas page, String text)
	{
		// Works on a copy: a band 100 high at the left edge, starting at the page's start Y.
		Rectangle bounds = new Rectangle(page.getArea());
		bounds.x = 0;
		bounds.y = page.getStartY();
		bounds.height = 100;
		page.drawText(bounds, text, FontStyle.WATERMARK, false);
	}

	public static void drawHeader(PageCanvas page, int height, String title)
	{
		Rectangle pageArea = new Rectangle(page.getArea());
		pageArea.y = 0;
		pageArea.x = pageArea.y;
		// The title area starts at the origin, and its height is shortened by height.
		pageArea.height -= height;
		page.drawText(pageArea, title, FontStyle.TITLE);
	}

	public static TextBlock2 createTextBlock(Rectangle bounds, String value,
		FontStyle style)
	{
		TextBlock2 block = new TextBlock2(bounds, value, style, null, PageMetrics.getTextGray());
		// The text is gray with a null fourth argument and may wrap over several lines.
		block.setMultiline(true);
		return block;
	}

	public PrintStream getOutStream()
	{
		return getParentWindow().getOutStream();
	}

	public PrintStream getErrStream()
	{
		return getParentWindow().getErrStream();
	}

	public void showMessage(ThrowingRunnable code) throws DbException, EOFException,
		FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
		SocketException
	{
		// Also used by runJob for non-threaded runs.
		getParentWindow().runTask(code);
	}

	public void reportFailure(Throwable failure)
	{
		getParentWindow().reportFailure(failure);
	}
}
