package accounting;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.text.BadLocationException;
import javax.swing.text.ComponentView;
import javax.swing.text.Element;

/** Vista de un vídeo de YouTube en la ayuda: un recuadro con su texto, sin conectarse a Internet. */
class YouTubeView extends ComponentView {

	YouTubeView(Element element) {
		super(element);
	}

	@Override
	protected Component createComponent() {
		Element e = getElement();
		String text;
		try {
			text = e.getDocument().getText(e.getStartOffset(), e.getEndOffset() - e.getStartOffset()).trim();
		} catch (BadLocationException ex) {
			text = "";
		}
		JLabel label = new JLabel("\u25b6 Vídeo" + (text.isEmpty() ? "" : ": " + text), Icons.PREVIEW, JLabel.LEFT);
		label.setBorder(javax.swing.BorderFactory.createLineBorder(UiUtil.borderColor));
		return label;
	}
}
