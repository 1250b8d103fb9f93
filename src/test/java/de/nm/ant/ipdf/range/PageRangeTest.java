/*
 * Checks which of pages 1 to 10 a PageRange expression selects in a nine page document, and that
 * an unknown token fails with BuildException.
 */
package de.nm.ant.ipdf.range;

import static org.junit.Assert.assertEquals;

import org.apache.tools.ant.BuildException;
import org.junit.Test;

public class PageRangeTest {

	/** the pages from 1 to 10 that the expression selects in a document of 9 pages. */
	private static String selected(final String pages) {
		final PageRange range = new PageRange(pages, 9);
		final StringBuilder sb = new StringBuilder();
		// Page 10 lies past the end, so "3-" stops at 9 and "*" gives only the last page.
		for (int p = 1; p <= 10; p++) {
			if (range.isPageinRange(p))
				sb.append(sb.length() == 0 ? "" : " ").append(p);
		}
		return sb.toString();
	}

	@Test
	public void rules() {
		assertEquals("3", selected("3"));
		assertEquals("5 6 7", selected("5-7"));
		assertEquals("2 5 7", selected("2,5,7"));
		assertEquals("1 3 5 7 9", selected("o"));
		assertEquals("2 4 6 8", selected("e"));
		assertEquals("1 2 4 5", selected("1-5,!3"));
		assertEquals("9", selected("*"));
		assertEquals("3 4 5 6 7 8 9", selected("3-"));
	}

	@Test(expected = BuildException.class)
	public void badExpression() {
		selected("2,x");
	}

}
