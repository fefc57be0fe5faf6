/*
 * Adapts the FontStyle that FontStyle.forFont gives for a font to the AWT FontMetrics API,
 * answering ascent, leading and widths from it.
 */
package accounting;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.font.FontRenderContext;

public final class AwtFontMetrics extends FontMetrics
{
	private FontStyle metrics;
	
	public AwtFontMetrics(Font font)
	{
		super(font);
		metrics = FontStyle.forFont(font);
	}

	@Override public FontRenderContext getFontRenderContext()
	{
		return FontStyle.renderContext();
	}

	@Override public int getAscent()
	{
		return metrics.getAscent();
	}

	@Override public int getLeading()
	{
		// All space below the ascent counts as leading, e.g. line height 16 with ascent 12 gives
		// 4.
		return metrics.getLineHeight() - metrics.getAscent();
	}

	@Override public int charWidth(char ch)
	{
		// The cast drops any fraction, so 6.8 reports as 6.
		return (int)metrics.measureChar(ch);
	}

	@Override public int stringWidth(String text)
	{
		return (int)metrics.measureWidth(text);
	}
}
