/*
 * Holds one rule: a PageRange, a PDF file and an empty flag, all fixed at construction. It also
 * holds a page size and a landscape flag, which start as "A4" and false and can be changed
 * afterwards through their setters.
 */
package de.nm.ant.ipdf.pages;

import de.nm.ant.ipdf.range.PageRange;

import java.io.File;

public class PageRule {

	private PageRange pagerange = null;
	private File pdffile = null;
	private boolean empty = false;
	/**
	 * Stays "A4" unless setPagesize is called; the value is stored as given, with no check.
	 */
	private String pagesize = "A4";
	private boolean landscape = false;

	public PageRule(final PageRange pagerange, final File file,
			final boolean empty) {
		this.pagerange = pagerange;
		this.pdffile = file;
		this.empty = empty;
	}

	public PageRange getPagerange() {
		return pagerange;
	}

	public String getPagesize() {
		return pagesize;
	}

	public File getPdffile() {
		return pdffile;
	}

	public boolean isEmpty() {
		return empty;
	}

	public boolean isLandscape() {
		return landscape;
	}

	public void setLandscape(final boolean landscape) {
		this.landscape = landscape;
	}

	public void setPagesize(final String pagesize) {
		this.pagesize = pagesize;
	}

	@Override
	public String toString() {
		// A null range prints as "null", while a PageRange built without an expression prints
		// "---".
		return this.pagerange + " " + this.pdffile;
	}
}
