/*
 * Adds one fixed page number to the range, file and empty flag of a PageRule; toString puts that
 * number in front of the inherited text.
 */
package de.nm.ant.ipdf.pages;

import de.nm.ant.ipdf.range.PageRange;

import java.io.File;

public class InsertPageRule extends PageRule {

	private final int page;

	public InsertPageRule(final int page, final PageRange pagerange,
			final File file, final boolean empty) {
		super(pagerange, file, empty);
		this.page = page;
	}

	public int getPage() {
		return page;
	}

	@Override
	public String toString() {
		// Example: page 3 with range "1-2" and file a.pdf gives "3 1-2 a.pdf".
		return this.page + " " + super.toString();
	}

}
