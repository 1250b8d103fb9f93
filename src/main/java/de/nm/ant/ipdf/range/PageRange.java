/*
 * Decides whether a page number is selected by a comma-separated expression of tokens such as o,
 * e, n, !n, a-b and *. Parsing happens lazily on the first isPageinRange call. That call fills a
 * list of Range objects and a list of excluded pages, and both lists are reused by later calls. An
 * excluded page is rejected before any range is tried. maxPage stands in for * or an open end, and
 * it also caps odd and even pages.
 */
package de.nm.ant.ipdf.range;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.tools.ant.BuildException;

public class PageRange {

	/**
	 * Inner class, so check reads the outer maxPage at call time rather than a copy taken at parse
	 * time.
	 */
	private class Range {

		private Integer end = null;
		private Integer start = null;
		private char type = ' ';

		public Range(final char type) {
			this.type = type;
		}

		public Range(final int start) {
			this.start = start;
		}

		public Range(final int start, final int end) {
			this.start = start;
			this.end = end;
		}

		/**
		 * Pages below 1 never match. A single-number Range matches only equal pages, and a
		 * start-end Range matches inclusively. If start is greater than end, nothing matches.
		 */
		public boolean check(final int p) {
			if (p <= 0) {
				return false;
			}
			if (this.type == 'o') {
				if ((p % 2 == 1) && (p <= maxPage)) {
					return true;
				}
				return false;
			}
			if (this.type == 'e') {
				if ((p % 2 == 0) && (p <= maxPage)) {
					return true;
				}
				return false;
			}

			if ((this.end == null) && (this.start == null)) {
				return false;
			}
			if (this.end == null) {
				return this.start == p;
			}
			if ((p >= this.start) && (p <= this.end)) {
				return true;
			}
			return false;
		}
	}

	private static final String WRONG_EXPRESSION = "page range: wrong expression ";
	/**
	 * Changing this after the first isPageinRange call still moves the odd and even limit, but *
	 * values already parsed keep the old number.
	 */
	private int maxPage = Integer.MAX_VALUE;
	private ArrayList<Integer> notlist = null;
	private String pages = null;
	private ArrayList<Range> parr = null;

	public PageRange() {
		this.pages = null;
	}

	public PageRange(final String pagerange) {
		this.pages = pagerange;
	}

	public PageRange(final String pagerange, final int maxpage) {
		this.pages = pagerange;
		this.maxPage = maxpage;
	}

	public int getMaxPage() {
		return maxPage;
	}

	public boolean isPageinRange(final int page) {
		// With no expression, every page counts as selected, including zero and negatives.
		if (this.pages == null) {
			return true;
		}
		this.parsePages();

		if (this.notlist != null) {
			if (this.notlist.contains(page)) {
				return false;
			}
		}

		// Example: "1-3, !2, e" with maxPage 6 rejects 2 through the exclusion, accepts 4 through
		// e and rejects 5.
		for (final Range r : parr) {
			if (r.check(page)) {
				return true;
			}
		}
		return false;

	}

	private void parseNot(final String part) throws BuildException {
		final String nstring = part.replace("!", "");
		int n;
		try {
			n = Integer.parseInt(nstring);
		} catch (final NumberFormatException e) {
			throw new BuildException(WRONG_EXPRESSION + this.pages);
		}
		if (this.notlist == null) {
			this.notlist = new ArrayList<Integer>();
		}
		this.notlist.add(n);
	}

	private void parseNumber(final String part) throws BuildException {
		int n;
		try {
			// A token such as "1o" passes the first pattern in parsePages but fails parseInt here
			// and becomes a BuildException.
			n = (part.equals("*") || (part.length() == 0)) ? maxPage : Integer
					.parseInt(part);
			parr.add(new Range(n));
		} catch (final NumberFormatException e) {
			throw new BuildException(WRONG_EXPRESSION + this.pages);
		}
	}

	private void parsePages() {
		// A non-null list means parsing has already run, so the expression is tokenized only once.
		if (this.parr != null)
			return;
		this.parr = new ArrayList<Range>();
		final StringTokenizer tok = new StringTokenizer(this.pages, ",");
		while (tok.hasMoreElements()) {
			final String part = tok.nextToken().trim();
			if (part.matches("[\\d\\*oe!]+")) {
				if (part.equalsIgnoreCase("o")) {
					this.parr.add(new Range('o'));
				} else if (part.equalsIgnoreCase("e")) {
					this.parr.add(new Range('e'));
				} else if (part.matches("!\\d+")) {
					parseNot(part);
				} else {
					parseNumber(part);
				}
			} else if (part.matches("[\\d\\*]+\\s*-\\s*[\\d\\*]*")) {
				parseRange(part);
			} else {
				throw new BuildException(WRONG_EXPRESSION + this.pages);
			}
		}
	}

	private void parseRange(final String part) throws BuildException {
		// The limit of 2 keeps everything after the first dash in the end part, so "1-2-3" fails
		// parseInt.
		final String[] n = part.split("-", 2);
		int s, e;
		try {
			s = (n[0].trim().equals("*") || (n[0].trim().length() == 0)) ? maxPage
					: Integer.parseInt(n[0].trim());
			e = (n[1].trim().equals("*") || (n[1].trim().length() == 0)) ? maxPage
					: Integer.parseInt(n[1].trim());
		} catch (final NumberFormatException ex) {
			throw new BuildException(WRONG_EXPRESSION + this.pages);
		}
		this.parr.add(new Range(s, e));
	}

	public void setMaxPage(final int maxPage) {
		this.maxPage = maxPage;
	}

	@Override
	public String toString() {
		return (this.pages == null) ? "---" : this.pages;
	}

}
