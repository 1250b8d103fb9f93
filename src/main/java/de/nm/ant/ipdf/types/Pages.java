/*
 * Ant data type holding page settings. Its defaults are size "A4", portrait, empty set to true,
 * and before and after positions at NOTSET until setters change them.
 */
package de.nm.ant.ipdf.types;

import org.apache.tools.ant.types.DataType;

public class Pages extends DataType {

	/**
	 * Protected with no setter here, so only subclasses or code in this package can change it from
	 * true.
	 */
	protected boolean empty = true;
	private String pagesize = "A4";
	private boolean landscape = false;

	/**
	 * Both sentinels are negative, so neither equals a page number that PageRange.check accepts.
	 */
	public final static int NOTSET = -99;
	public final static int LASTPAGE = -1;

	private int afterpage = NOTSET;
	private int beforepage = NOTSET;

	public int getAfterpage() {
		return afterpage;
	}

	public int getBeforepage() {
		return beforepage;
	}

	public String getPagesize() {
		return pagesize;
	}

	public boolean isEmpty() {
		return this.empty;
	}

	public boolean isLandscape() {
		return landscape;
	}

	public void setAfterpage(final int afterpage) {
		this.afterpage = afterpage;
	}

	public void setBeforepage(final int beforepage) {
		this.beforepage = beforepage;
	}

	public void setLandscape(final boolean landscape) {
		this.landscape = landscape;
	}

	public void setPagesize(final String pagesize) {
		this.pagesize = pagesize;
	}

}
