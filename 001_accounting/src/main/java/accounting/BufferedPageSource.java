/*
 * Wraps another page source, copies all of its pages once into an object store, and then serves
 * page requests by number from that store. loadPages must run first: it stores each page and keeps
 * the inherited index equal to the stored count, so createPage returns null for any number above
 * that count. Both loadPages and reset set the closed flag. The flag stops a running load and
 * keeps the wrapped source from being reset by both of them.
 */
package accounting;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.function.Consumer;

import lib.util.SystemInfo;
import lib.util.Transaction;

public final class BufferedPageSource extends PageSource {
	private final PageSource wrapped;
	private final boolean showEmptyMessage;
	private final ObjectStore cache;
	private boolean closed;

	public BufferedPageSource(PageSource wrapped, boolean showEmptyMessage) throws IOException {
		super(null);
		this.wrapped = wrapped;
		this.showEmptyMessage = showEmptyMessage;
		cache = new ObjectStore();
	}

	@Override
	public Rectangle getBounds() {
		return wrapped.getBounds();
	}

	@Override
	public void reset() {
		// The store is closed on every call, even when already closed; the flag only guards the
		// reset of the wrapped source.
		try (ObjectStore store = cache) {
			if (!closed) {
				closed = true;
				wrapped.reset();
			}
		}
	}
	@Override
	public PageBox createPage(int number) {
		try {
			// Pages are numbered from 1 but the store from 0, so page 3 is read from slot 2.
			if (number > getIndex()) {
				return null;
			}
			return (PageBox) cache.get(number - 1);
		} catch (IOException ex) {
			SystemInfo.log(ex);
			// An IO error while reading the store ends the process instead of returning a page.
			SystemInfo.exit(-1);
		}
		return null;
	}

	public void loadPages(Consumer c) {
		try {
			try (Transaction ok = new Transaction(cache)) {
				long lastUpdate = System.currentTimeMillis();
				for (int number = 1; true; number++) {
					if (closed) break;
					// Progress is reported at most once every 500 ms, naming the page about to be
					// read.
					if (System.currentTimeMillis() - lastUpdate > 500) {
						c.accept("Página:  " + number);
						lastUpdate = System.currentTimeMillis();
					}
					PageBox pag = wrapped.createPage(number);
					if (pag == null) {
						// If the wrapped source yields no first page and the notice is wanted, one
						// page with a centered message is stored instead, so the count becomes 1.
						if (number == 1 && showEmptyMessage) {
							pag = newPage();
							TextBlock block = new TextBlock(pag.getBodyBounds(), FontStyle.NORMAL, Alignment.CENTER);
							block.addBlankLine();
							block.addBlankLine();
							block.addBlankLine();
							block.append("No se han obtenido resultados.");
							pag.add(block);
						} else {
							break;
						}
					}
					// Checked again after the page is created, so a reset during that call stops
					// before the page is stored.
					if (closed) break;
					cache.add(pag);
					setIndex(cache.size());
				}
				if (!closed) {
					// Passes the final count back to the wrapped source before resetting it.
					wrapped.setIndex(getIndex());
					wrapped.reset();
					closed = true;
				}
				ok.commit();
			}
		} catch (AssertionError | Exception ex) {
			throw SystemInfo.wrap(ex);
		}
	}

	public boolean isClosed() {
		return closed;
	}
}
