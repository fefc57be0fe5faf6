/*
 * Produces a PDF file through PdfWriter2: each newPage call returns a PdfGraphics bound to a new
 * PdfPage, and the transparency states and images requested while drawing are written once as
 * shared objects and remembered by name. A certificate-based signature stamp can be drawn on pages
 * through the drawSignature callback handed to PdfGraphics. It is one full-width line, or three
 * lines when the page is narrow and tall. close then writes the fonts, one Pages node whose
 * resources list every cached state and image, the pages and the cross-reference table, so all
 * drawing must finish before close.
 */
package accounting;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.ImageObserver;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

import lib.util.SystemInfo;
import lib.util.XDate;

public final class PdfWriter implements AutoCloseable
{
	private final File file;
	private PdfWriter2 out;
	/**
	 * Pages in creation order; close lists them as Kids in this order and then writes each one.
	 */
	private final ArrayList pages = new ArrayList();
	/**
	 * Maps an alpha string to its full resource entry, such as "/GS1 12 0 R", which close copies
	 * into the ExtGState dictionary.
	 */
	private final Map extGStates = new LinkedHashMap();
	/**
	 * Maps each Image instance to its full XObject resource entry, in the same form as extGStates.
	 */
	private final Map images = new LinkedHashMap();
	/**
	 * size and margins are changed in place by layoutSignatureBox.
	 */
	private Dimension size;
	private Insets margins;
	/**
	 * Set only by layoutSignatureBox; chooses the three-line stamp over the single line.
	 */
	private boolean compact;
	/**
	 * Stays null unless buildSignatureText ran with a certificate; while null, drawSignature draws
	 * nothing.
	 */
	private String signatureText;
	private String signedBy;
	private String signedOn;
	private String issuedBy;
	
	public PdfWriter(File file)
	{
		this(file, null, null, false);
	}
	
	/**
	 * The signature text is built only when the last argument is true and certificate is non-null.
	 */
	public PdfWriter(File file, PrivateKey key, X509Certificate certificate, boolean compact)
	{
		size = PageMetrics.getPageSize();
		margins = PageMetrics.getMargins();
		this.file = file;
		out = new PdfWriter2(file, key, certificate);
		
		if (compact)
			buildSignatureText(certificate);
	}
	
	private void buildSignatureText(X509Certificate certificate)
	{
		if (certificate == null)
			return;
		
		CertificateInfo info = new CertificateInfo(certificate);
		String serial = info.getSerialNumber();
		// Serials longer than 8 characters are masked, keeping the length: "ABCDEFGHIJ" becomes
		// "***" + "DEFGH" + "**".
		if (serial != null && serial.length() > 8)
			serial = "***" + serial.substring(3, serial.length() - 2) + "**";
		
		StringBuilder sb = new StringBuilder();
		sb.append("Firmado por ").append(info.getCommonName());
		signedBy = sb.toString();
		sb.setLength(0);
		
		if (serial != null)
			sb.append(serial);
		sb.append(" el ").append(new XDate()).append(" con un certificado");
		signedOn = sb.toString();
		sb.setLength(0);
		
		sb.append("emitido por ").append(info.getIssuerName());
		issuedBy = sb.toString();
		sb.setLength(0);
		
		// Joins the three parts for the single-line stamp; " - " separates them only when a serial
		// is present.
		sb.append(signedBy).append(serial == null ? " " : " - ").append(signedOn).append(' ').append(issuedBy);
		signatureText = sb.toString();
	}

	public void setSize(Dimension size)
	{
		// Copied so that the in-place edits in layoutSignatureBox never reach the caller's object.
		this.size = new Dimension(size);
	}

	public void setMargins(Insets margins)
	{
		this.margins = new Insets(margins.top, margins.left, margins.bottom, margins.right);
	}
	
	private void layoutSignatureBox()
	{
		int w = size.width - margins.left - margins.right;
		int h = size.height;
		// Compact layout needs zero top and bottom margins, content width below 230, and height at
		// least 1.8 times that width in integer math. Example: w 200, h 400 gives 10*400/200 = 20,
		// so it applies.
		if (margins.top != 0 || margins.bottom != 0 || w >= 230 || 10 * h / w < 18)
			return;
		
		// Use compact signing stamp, if necessary.
		// It applies only to zero top and bottom margins, a content width below 230 pts and a tall page.
		compact = true;
		// Margins become 5, so later calls fail the first test and the page is enlarged only once.
		// Example: w 200, h 400 gives a size of 210 by 410.
		margins.top = margins.bottom = margins.left = margins.right = 5;
		size.width = w + 2 * 5;
		size.height = h + 2 * 5;
		// Thirty more units leave room for the three stamp lines, which sit 10 apart.
		if (signatureText != null)
			size.height += 30;
	}
	
	public PdfGraphics newPage()
	{
		layoutSignatureBox();
		out.beginPage();
		PdfPage page = new PdfPage(out);
		pages.add(page);
		// drawSignature is handed over as a callback, so PdfGraphics decides when the stamp is
		// drawn.
		PdfGraphics g = new PdfGraphics(size.width, size.height, this, page, out, this::drawSignature);
		g.setStroke(new BasicStroke(1f));
		g.translate(margins.left, margins.top);
		if (!compact && signatureText != null)
			g.translate(0, -5);
		return g;
	}

	private void drawSignature(PdfGraphics g)
	{
		if (signatureText == null)
			return;
		
		if (compact)
		{
			// Offsets are taken from the base y computed in drawSignatureLine. With height 440 and
			// margins 5, y is 440 - 10 + 7 = 437, so the baselines are 410, 420 and 430.
			drawSignatureLine(g, signedBy,  -27);
			drawSignatureLine(g, signedOn,  -17);
			drawSignatureLine(g, issuedBy,   -7);
		}
		else
			drawSignatureLine(g, signatureText,   0);
	}
	
	private void drawSignatureLine(PdfGraphics g, String text, int step)
	{
		FontStyle style = FontStyle.DEFAULT;
		Font font = style.getFont();
		float boxWidth = size.width - margins.left - margins.right;
		float textWidth = style.measureWidth(text);
		
		// With all margins zero, the default PageMetrics margins narrow the box and also shift x
		// and y below.
		boolean margins0 = margins.left == 0 && margins.right == 0 && margins.top == 0 && margins.bottom == 0;
		if (margins0)
		{
			// Without page margins, use the default margins instead.
			Insets margins = PageMetrics.getMargins();
			boxWidth -= (margins.left + margins.right);
		}
		
		// Centres the text, or starts it at 0 when it is wider than the box.
		float xLeft = boxWidth < textWidth ? 0f : (boxWidth - textWidth) / 2f;
		float y = size.height - margins.top - margins.bottom + 7;
		
		if (margins0)
		{
			// Without page margins, use the default margins instead.
			xLeft += PageMetrics.toPoints(10);
			y -= (2 + PageMetrics.getMargins().bottom);
		}
		
		if (boxWidth < textWidth)
		{
			// Squeezes the font horizontally to fit. Example: box 200, text 250 gives x scale 0.8.
			font = font.deriveFont(AffineTransform.getScaleInstance(boxWidth / textWidth, 1));
			textWidth = boxWidth;
		}
		
		if (!compact)
		{
			assert step == 0;
			g.setColor(Color.white);
			// A white box behind the single-line stamp hides page content beneath the text.
			g.fillRect((int)xLeft - 1, (int)y - 9, (int)textWidth + 2, 12);
		}
		g.setColor(Color.black);
		g.setFont(font);
		g.drawString(text, xLeft, y + step);
	}
	
	public String extGStateRef(String alpha)
	{
		String ref = (String)extGStates.get(alpha);
		if (ref == null)
		{
			int id = out.beginObject();
			out.writeText("<<\n");
			out.writeText("/CA " + alpha + "\n");
			out.writeText("/ca " + alpha + "\n");
			out.writeText("/AIS false\n");
			out.writeText(">>\n");
			out.endObject();
			
			// Names are numbered from 1 in creation order. Example: the first alpha, written as
			// object 12, is stored as "/GS1 12 0 R".
			ref = "/GS" + (1 + extGStates.size()) + " " + id + " 0 R";
			extGStates.put(alpha, ref);
		}
		// Only the name part, such as "/GS1", is returned; the same alpha again returns it without
		// writing a new object.
		return ref.substring(0, ref.indexOf(' '));
	}
	
	public String imageRef(Image image, ImageObserver observer)
	{
		String ref = (String)images.get(image);
		if (ref == null)
		{
			int id = out.beginObject();
			// JPEG data is embedded unchanged with DCTDecode and declared as 8-bit DeviceRGB. Any
			// other image is rasterised and deflated.
			if (image instanceof JpegImage)
				writeJpegImage((JpegImage)image);
			else
				writeFlateImage(image, observer);
			
			ref = "/Im" + (1 + images.size()) + " " + id + " 0 R";
			images.put(image, ref);
		}
		return ref.substring(0, ref.indexOf(' '));
	}

	private void writeJpegImage(JpegImage image)
	{
		int w = image.getWidth();
		int h = image.getHeight();
		byte[] data = image.getData();
		
		out.writeText("<< /Type /XObject\n");
		out.writeText("/Subtype /Image\n");
		out.writeText("/Width " + w + "\n");
		out.writeText("/Height " + h + "\n");
		out.writeText("/ColorSpace /DeviceRGB\n");
		out.writeText("/BitsPerComponent 8\n");
		out.writeText("/Length " + data.length + "\n");
		out.writeText("/Filter /DCTDecode\n");
		out.writeText(">>\n");
		out.writeText("stream\n");
		out.write(data);
		out.writeText("endstream\n");
		out.endObject();
	}
	
	private void writeFlateImage(Image image, ImageObserver observer)
	{
		int w = image.getWidth(observer);
		int h = image.getHeight(observer);
		// Width and height must be positive, so the image must already be loaded. Transparent
		// areas come out white because of the cleared background and the lack of an alpha channel.
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = bi.createGraphics();
		g.setBackground(Color.white);
		g.clearRect(0, 0, w, h);
		g.drawImage(image, 0, 0, observer);
		g.dispose();
		byte[] data = ((DataBufferByte)bi.getRaster().getDataBuffer()).getData();
		
		// Image pixel data is BGR but PDF expects RGB. Swap!
		for (int i = 0; i < data.length; i += 3)
		{
			byte t = data[i];
			data[i] = data[i  + 2];
			data[i + 2] = t;
		}
		
		// Write compressed pixel buffer to a temporary stream. However,
		// we need to know its length before we can write the PDF stream.
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// This out shadows the field only inside the try. Closing it finishes the deflate data
		// before buf.size() is used as /Length.
		try (DeflaterOutputStream out = new DeflaterOutputStream(buf))
		{
			out.write(data);
		}
		catch (IOException cause)
		{
			throw SystemInfo.wrap(cause);
		}
		
		out.writeText("<< /Type /XObject\n");
		out.writeText("/Subtype /Image\n");
		out.writeText("/Width " + w + "\n");
		out.writeText("/Height " + h + "\n");
		out.writeText("/ColorSpace /DeviceRGB\n");
		out.writeText("/BitsPerComponent 8\n");
		out.writeText("/Length " + buf.size() + "\n");
		out.writeText("/Filter /FlateDecode\n");
		out.writeText(">>\n");
		out.writeText("stream\n");
		try
		{
			// Here out is the PdfWriter2 field again, which therefore must be an OutputStream.
			buf.writeTo(out);
		}
		catch (IOException cause)
		{
			throw new RuntimeException(cause);
		}
		out.writeText("endstream\n");
		out.endObject();
	}

	public File getFile()
	{
		return file;
	}
	
	@Override public void close()
	{
		// out is set to null at the end, so a second close does nothing.
		if (out == null)
			return;
		
		// Four standard Type1 fonts are written and exposed below as F1, F1B, F2 and F2B.
		int fontNor = out.beginObject();
		out.writeText("<< /Type /Font\n");
		out.writeText("/Subtype /Type1\n");
		out.writeText("/BaseFont /Helvetica\n");
		out.writeText("/Encoding /WinAnsiEncoding\n");
		out.writeText(">>\n");
		out.endObject();
		
		int fontBold = out.beginObject();
		out.writeText("<< /Type /Font\n");
		out.writeText("/Subtype /Type1\n");
		out.writeText("/BaseFont /Helvetica-Bold\n");
		out.writeText("/Encoding /WinAnsiEncoding\n");
		out.writeText(">>\n");
		out.endObject();
		
		int fontMonoNor = out.beginObject();
		out.writeText("<< /Type /Font\n");
		out.writeText("/Subtype /Type1\n");
		out.writeText("/BaseFont /Courier\n");
		out.writeText("/Encoding /WinAnsiEncoding\n");
		out.writeText(">>\n");
		out.endObject();
		
		int fontMonoBold = out.beginObject();
		out.writeText("<< /Type /Font\n");
		out.writeText("/Subtype /Type1\n");
		out.writeText("/BaseFont /Courier-Bold\n");
		out.writeText("/Encoding /WinAnsiEncoding\n");
		out.writeText(">>\n");
		out.endObject();
		
		int parent = out.beginObject();
		out.writeText("<< /Type /Pages\n");
		out.writeText("/Kids [ ");
		for (Iterator it = pages.iterator(); it.hasNext(); )
		{
			PdfPage page = (PdfPage)it.next();
			// Page object numbers must already be known here, because the pages themselves are
			// written only after this Pages object.
			out.writeText(page.objectRef() + " 0 R\n");
		}
		out.writeText("]\n");
		out.writeText("/Count " + pages.size() + "\n");
		// A single MediaBox on the Pages node uses the size current at close, so it applies to all
		// pages.
		out.writeText("/MediaBox [0 0 ");
		out.writeText(size.width + " ");
		out.writeText(size.height + "]\n");
		out.writeText("/Resources << /Font <<\n");
		out.writeText("/F1 " + fontNor + " 0 R\n");
		out.writeText("/F1B " + fontBold + " 0 R\n");
		out.writeText("/F2 " + fontMonoNor + " 0 R\n");
		out.writeText("/F2B " + fontMonoBold + " 0 R >>\n");
		// The ExtGState and XObject dictionaries are written only when non-empty, listing each
		// cached entry in insertion order.
		if (!extGStates.isEmpty())
		{
			out.writeText("/ExtGState <<\n");
			for (Iterator it = extGStates.values().iterator(); it.hasNext(); )
				out.writeText((String)it.next() + "\n");
			out.writeText(">>\n");
		}
		if (!images.isEmpty())
		{
			out.writeText("/XObject <<\n");
			for (Iterator it = images.values().iterator(); it.hasNext(); )
				out.writeText((String)it.next() + "\n");
			out.writeText(">>\n");
		}
		out.writeText(">>\n");
		out.writeText(">>\n");
		out.endObject();
		
		for (Iterator it = pages.iterator(); it.hasNext(); )
		{
			PdfPage page = (PdfPage)it.next();
			page.writeTo(out, parent);
		}
		
		// The Pages object number is passed to writeXref.
		out.writeXref(parent);
		out.close();
		out = null;
	}
}
