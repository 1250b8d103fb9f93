/*
 * Rewrites one PDF through PdfStamper at a chosen compression level; "full" also turns on full
 * compression at level 9. Nothing is written until the stamper is closed.
 */
package de.nm.ant.ipdf;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import java.io.File;
import java.io.IOException;

public class PdfCompressTask extends AbstractPdfTask {

	private String compress = "full";

	@Override
	public void execute() {
		final File input = getInputFile("pdf", usesrcfile);
		final File output = getOutputFile("pdf");

		logVerboseHeader(input, output, true);

		try {
			final PdfReader reader = createPdfReaderFromFile(input);

			final PdfStamper stamper = new PdfStamper(reader, createOutputStream(output), version);
			if (compress.equalsIgnoreCase("full")) {
				stamper.setFullCompression();
				stamper.getWriter().setCompressionLevel(9);
			} else {
				// Only text that fails to parse falls back to 9: "5" gives 5, "abc" gives 9, and a
				// number such as "12" is passed on unchanged.
				int level = 9;
				try {
					level = Integer.parseInt(compress);
				} catch (final NumberFormatException e) {
					level = 9;
				}
				stamper.getWriter().setCompressionLevel(level);
			}

			final int maxpages = reader.getNumberOfPages();
			for (int i = 1; i <= maxpages; i++) {
				// Setting each page's content to its own bytes makes the stamper write that
				// content again instead of keeping it as read.
				reader.setPageContent(i, reader.getPageContent(i));
			}

			stamper.close();

		} catch (final IOException e) {
			throwBuildException(e);
		} catch (final DocumentException e) {
			throwBuildException(e);
		}
	}

	/**
	 * the compression level as String.<br/>
	 * Integer value between 0 (no compression) and 9 (full compression), or
	 * "full". Invalid values fall back to 9.
	 * 
	 * @param compress
	 */
	public void setCompress(final String compress) {
		this.compress = compress;
	}

}
