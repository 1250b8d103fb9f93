package de.nm.ant.ipdf.types;

import java.io.File;

/**
 * Ant data type for the pages of a PDF file: <code>&lt;pdffilepages file="..." pages="..."/&gt;</code>.
 */
public class PdfFilePages extends Pages {

	private File file = null;
	private String pages = null;

	public PdfFilePages() {
		// Every instance starts with empty false, whether or not file or pages are set later.
		empty = false;
	}

	public File getFile() {
		return file;
	}

	public String getPages() {
		return pages;
	}

	public void setFile(final File file) {
		this.file = file;
	}

	/**
	 * define pages: 3 | 5-7 | 2,5,7; all pages if not set.
	 * 
	 * @param pages
	 */
	public void setPages(final String pages) {
		this.pages = pages;
	}

}
