/*
 * Decides which pages a task works on from a page list such as "3", "5-7" or "2,5,7"; with no list
 * set, every page counts as in range.
 */
package de.nm.ant.ipdf;

import de.nm.ant.ipdf.range.PageRange;

public abstract class AbstractPagesPdfTask extends AbstractPdfTask {

	/** define pages: 3 | 5-7 | 2,5,7 */
	protected String pages = null;

	protected int maxPage = Integer.MAX_VALUE;

	private PageRange pagerange = null;

	protected boolean isPageinRange(final int page) {
		if (pages == null) {
			return true;
		}

		// The range is built once, on the first call, from the current pages and maxPage, so
		// maxPage must be set before then; later changes to either are not seen.
		if (pagerange == null) {
			pagerange = new PageRange(pages, maxPage);
		}

		return pagerange.isPageinRange(page);
	}

	/**
	 * define pages: 3 | 5-7 | 2,5,7
	 * 
	 * @param pages
	 */
	public void setPages(final String pages) {
		this.pages = pages;
	}

}
