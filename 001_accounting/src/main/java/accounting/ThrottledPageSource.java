/*
 * Wraps another page source, forwarding its bounds and page creation. While the owner has a print
 * job, each created page's number goes to the owner's status label, at most once per 500 ms.
 */
package accounting;

import java.awt.Rectangle;
import java.sql.SQLException;

class ThrottledPageSource extends PageSource {
	final PrintProgressFrame owner;
	private long lastUpdate = 0;
	private PageSource source;

	ThrottledPageSource(PrintProgressFrame owner, PageSource source) {
		super(null);
		this.owner = owner;
		this.source = source;
	}

	@Override
	public Rectangle getBounds() {
		return source.getBounds();
	}

	@Override
	public PageBox createPage(int number) throws SQLException {
		PageBox pag = source.createPage(number);
		long now = System.currentTimeMillis();
		if (pag != null && owner.job != null) {
			if (now - lastUpdate > 500) {
				owner.statusLabel.setText("Página:  " + number);
				lastUpdate = now;
			}
		}
		return pag;
	}
}
