/*
 * Internal frame that previews a paged document one page at a time, drawing each page of the
 * buffered source over an optional background page. The navigation buttons, the search dialog and
 * the first show all move currentPage and then call showPage. showPage hands both pages to the
 * canvas, applies the zoom and refreshes the title. setDocument must be called before any page can
 * be shown.
 */
package accounting;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.swing.JComponent;
import javax.swing.border.MatteBorder;

public final class PageViewFrame extends BaseDialog2 {
	private String title;
	private BufferedPageSource pages;
	private PageSource background;
	/**
	 * Page number from 1; 0 means nothing has been shown yet, and onFirstShow uses that to open
	 * page 1.
	 */
	private int currentPage = 0;
	String zoomTooltip;
	String searchTooltip;

	/**
	 * While true, showPage defers the zoom to a later event-queue turn and applyZoom recomputes
	 * the fit; applyZoom then clears it.
	 */
	volatile boolean pendingZoom = true;
	private ZoomDialog zoomDialog;
	private PageSearchDialog searchDialog;

	ToolButton firstButton;
	ToolButton previousButton;
	ToolButton nextButton;
	ToolButton lastButton;
	ToolButton zoomButton;
	ToolButton searchButton;
	PreviewPanel canvas;
	/**
	 * TRUE fits the width, FALSE fits the height, and null keeps a fixed percentage set by
	 * ZoomDialog.
	 */
	Boolean zoomMode = Boolean.TRUE;

	ActionListener firstListener = this::goFirst;
	ActionListener previousListener = this::goPrevious;
	ActionListener nextListener = this::goNext;
	ActionListener lastListener = this::goLast;
	ActionListener zoomListener = this::openZoomDialog;
	ActionListener searchListener = this::openSearchDialog;

	public PageViewFrame(String title,
			ToolButton firstButton, ToolButton previousButton, ToolButton nextButton, ToolButton lastButton,
			ToolButton zoomButton, ToolButton searchButton) {
		super(title);

		addComponentListener(new ResizeRefitListener(this));
		setSize(600, 400);
		setClosable(true);
		setResizable(true);
		setMaximizable(true);
		setFrameIcon(Icons.PREVIEW);

		this.title = title;
		this.firstButton = firstButton;
		this.previousButton = previousButton;
		this.nextButton = nextButton;
		this.lastButton = lastButton;
		this.zoomButton = zoomButton;
		this.searchButton = searchButton;

		canvas = new PreviewPanel(new Dimension(1, 1));
		((JComponent) getContentPane()).add(canvas);
		if (UiUtil.useSeparatorBorders()) {
			canvas.setBorder(new MatteBorder(1, 0, 0, 0, UiUtil.borderColor));
		}
		addInternalFrameListener(new ViewerFrameListener(this));
	}

	@Override
	public boolean confirmClose() {
		dispose();
		return true;
	}

	public void setDocument(BufferedPageSource pages, PageSource background) {
		this.pages = pages;
		this.background = background;
	}

	/**
	 * Produces titles like "Name  :  3  /  10", and keeps the background's index in step with the
	 * page count.
	 */
	private void updateTitle() {
		if (pages != null) {
			StringBuilder sb = new StringBuilder(title + "  :  ");
			sb.append(currentPage + "  /  " + pages.getIndex());
			setTitle(sb.toString());
			if (background != null) {
				background.setIndex(pages.getIndex());
			}
		}
	}

	private void showPage() {
		try {
			PageBox pag = pages.createPage(currentPage);
			PageBox content = null;
			if (background != null) {
				content = background.createPage(currentPage);
			}
			canvas.setPages(pag, content);

			// When a refit is pending, the zoom runs later on the event queue instead of right
			// after the pages are set.
			if (pendingZoom) {
				EventQueue.invokeLater(this::applyZoom);
			} else {
				applyZoom();
			}
		} catch (AssertionError | Exception ex) {
			showError(ex);
		}
	}

	private void applyZoom() {
		// Only a pending refit changes the scale. With zoomMode null, zoomPercent returns null and
		// the current scale stays; the canvas is only repainted.
		if (pendingZoom) {
			BigDecimal pct = zoomPercent(zoomMode);
			if (pct != null) {
				canvas.setZoom(pct.doubleValue() / 100);
			}
		}
		canvas.refresh();
		updateTitle();
		pendingZoom = false;
	}

	private void goFirst(ActionEvent e) {
		// getIndex is the loaded page count, so nothing happens while no page exists.
		if (pages != null && pages.getIndex() > 0) {
			currentPage = 1;
			showPage();
		}
	}

	private void goPrevious(ActionEvent e) {
		if (pages != null && currentPage > 1) {
			currentPage--;
			showPage();
		}
	}

	private void goNext(ActionEvent e) {
		if (pages != null && currentPage < pages.getIndex()) {
			currentPage++;
			showPage();
		}
	}

	private void goLast(ActionEvent e) {
		if (pages == null) {
			return;
		}
		int max = pages.getIndex();
		if (max > 0) {
			currentPage = max;
			showPage();
		}
	}

	private void openZoomDialog(ActionEvent e) {
		if (zoomDialog == null) {
			zoomDialog = new ZoomDialog(this, UiUtil.frameOf(zoomButton));
		}
		zoomDialog.onDismiss();
	}

	private void openSearchDialog(ActionEvent e) {
		if (pages == null) {
			return;
		}
		int max = pages.getIndex();
		// With no pages there is nothing to search, so the dialog is not opened.
		if (max == 0) {
			return;
		}
		if (searchDialog == null) {
			searchDialog = new PageSearchDialog(this, UiUtil.frameOf(searchButton));
		}
		searchDialog.setPage(currentPage);
		searchDialog.onDismiss();
		if (searchDialog.isAccepted()) {
			currentPage = searchDialog.getPage();
			// The entered number is clamped to the valid range: with 12 pages, 0 shows page 1 and
			// 50 shows page 12.
			if (currentPage < 1) {
				currentPage = 1;
			} else if (currentPage > max) {
				currentPage = max;
			}
			showPage();
		}
	}

	@Override
	public void dispose() {
		super.dispose();
		// The child dialogs are disposed and cleared, so a later open builds new ones.
		if (zoomDialog != null) {
			zoomDialog.dispose();
			zoomDialog = null;
		}
		if (searchDialog != null) {
			searchDialog.dispose();
			searchDialog = null;
		}
	}
	@Override
	public void onFirstShow() {
		super.onFirstShow();

		if (currentPage == 0) {
			goFirst(null);
		}
	}

	/**
	 * Returns the ratio of view size to content size as a percentage with two decimals, or null
	 * for a fixed percentage. For example, a view 600 wide and content 800 wide gives 0.7500, then
	 * 75.00.
	 */
	BigDecimal zoomPercent(Boolean widthFit) {
		if (widthFit == null) {
			return null;
		}
		BigDecimal viewSize;
		BigDecimal contentSize;
		if (widthFit) {
			viewSize = BigDecimal.valueOf(canvas.getViewWidth());
			contentSize = BigDecimal.valueOf(canvas.getContentWidth());
		} else {
			viewSize = BigDecimal.valueOf(canvas.getViewHeight());
			contentSize = BigDecimal.valueOf(canvas.getContentHeight());
		}
		BigDecimal value = viewSize.divide(contentSize, 4, RoundingMode.HALF_UP) // Relación parcial, para precisión.
				.multiply(Constants.HUNDRED) // Formato porcentaje, todavía con 4 decimales.
				.setScale(2, RoundingMode.HALF_UP); // Redondeo.
		return value;
	}
}
