/*
 * Base for the PDF tasks: opens input PDFs with iText's PdfReader, adding the owner password when
 * one is set, builds page rectangles for blank pages, and names output files in the inherited
 * workdir. Subclasses pass the version field to their writers.
 */
package de.nm.ant.ipdf;

import com.itextpdf.text.PageSize;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;

import de.nm.ant.AbstractSrcDestTask;
import de.nm.string.XString;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.tools.ant.BuildException;

public abstract class AbstractPdfTask extends AbstractSrcDestTask {

	/**
	 * the ownerpassword if set.
	 */
	protected String pwowner = null;

	protected char version = '5';

	/**
	 * A null size gives A4 in portrait, ignoring landscape; otherwise the named iText page size is
	 * looked up and, for landscape, rotated, which swaps width and height.
	 */
	protected Rectangle createEmptyPage(final String pagesize, final boolean landscape) {
		if (pagesize == null)
			return PageSize.A4;

		Rectangle p = PageSize.getRectangle(pagesize);

		if (landscape) {
			p = p.rotate();
		}

		return p;
	}

	protected PdfReader createPdfReader() throws IOException {
		return createPdfReader(workdir);
	}

	protected PdfReader createPdfReader(final File dir) throws IOException {
		return createPdfReader(dir, "pdf");
	}

	/**
	 * The file is basename plus "." plus ext inside dir, so basename "report" with ext "pdf" opens
	 * "report.pdf".
	 */
	protected PdfReader createPdfReader(final File dir, final String ext) throws IOException {
		final File pdf = createFile(dir, XString.concat(new String[] { basename, ".", ext }));
		if (!pdf.exists())
			throw new FileNotFoundException(pdf.getAbsolutePath());

		final InputStream in = createInputStream(pdf);

		// The password is turned into bytes with the platform's default charset.
		if (pwowner == null)
			return new PdfReader(in);
		else
			return new PdfReader(in, pwowner.getBytes());
	}

	protected PdfReader createPdfReaderFromFile(final File file) throws IOException {
		if (!file.exists())
			throw new FileNotFoundException(file.getAbsolutePath());

		final InputStream in = createInputStream(file);
		if (pwowner == null)
			return new PdfReader(in);
		else
			return new PdfReader(in, pwowner.getBytes());
	}

	/**
	 * Fails the build unless both workdir and basename are set; the number text is appended to the
	 * output name, one suffix per output file.
	 */
	protected File getOutputFile(final String number, final String ext) {
		if (workdir == null)
			throw new BuildException("'workdir' not set!");
		if (basename == null)
			throw new BuildException("'basename' not set!");

		return createFile(workdir, createOutname() + number, ext);
	}

	/**
	 * the ownerpassword. if not set, then no password is needed to open.
	 * 
	 * @param pwowner
	 */
	public void setPwowner(final String pwowner) {
		this.pwowner = pwowner;
	}

	/**
	 * define the PDF version for output, e.g. '4' for PDF 1.4, '5' for PDF
	 * 1.5 (default), '6' for PDF 1.6.
	 * 
	 * @param version
	 */
	public void setVersion(final char version) {
		this.version = version;
	}

}
