/*
 * Picks views for HTML elements. A .png source containing /img/ becomes an IconView when Icons
 * finds the name after that prefix. A div with class youtube becomes a YouTubeView, and everything
 * else falls back to the standard HTML factory.
 */
package accounting;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

class MediaHtmlFactory extends HTMLEditorKit.HTMLFactory
{
	@Override public View create(Element elem)
	{
		String src = (String)elem.getAttributes().getAttribute(HTML.Attribute.SRC); 
		if (src != null && src.endsWith(".png"))
		{
			String prefix = "/img/";
			int idx = src.indexOf(prefix);
			if (idx >= 0)
			{
				// For src "a/img/b/c.png" the lookup key is "b/c.png"; the first /img/ counts.
				IconImage icon = Icons.find(src.substring(idx + prefix.length()));
				if (icon != null)
					return new IconView(elem, icon);
			}
		}
		
		AttributeSet at = elem.getAttributes();
		Object nameObj = at.getAttribute(StyleConstants.NameAttribute);
		Object attrObj = at.getAttribute(HTML.Attribute.CLASS);
		if (nameObj != null && "div".equals(nameObj.toString()))
			if (attrObj != null && "youtube".equals(attrObj.toString()))
				return new YouTubeView(elem);
		
		return super.create(elem);
	}
}
