package de.nm.ant.ipdf;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfReader;

import java.io.File;
import java.io.IOException;

/**
 * split page into single files.
 * 
 */
public class PdfBurstTask extends AbstractPagesPdfTask {

	/**
	 * Formatted with the page number for each output name, e.g. page 3 gives "_3"; a pattern like
	 * "_%04d" gives "_0003".
	 */
	private String numberformat = "_%1d";

	@Override
	public void execute() {
		final File input = getInputFile("pdf", usesrcfile);

		logVerboseHeader(input, pages);

		try {
			final PdfReader reader = createPdfReaderFromFile(input);

			// Must be set before the first isPageinRange call, because the page range is built
			// once from this value.
			maxPage = reader.getNumberOfPages();
			for (int page = 1; page <= maxPage; page++) {
				if (!isPageinRange(page))
					continue;

				// Each page in range is written to its own file with a fresh document and writer.
				final File output = getOutputFile(String.format(numberformat, page), "pdf");

				logVerbose(output, true);

				// step 1: creation of a document-object
				final Document document = new Document();
				// step 2: we create a writer that listens to the document
				final PdfCopy copy = new PdfCopy(document, createOutputStream(output));
				copy.setPdfVersion(version);

				// step 3: we open the document
				document.open();

				copy.addPage(copy.getImportedPage(reader, page));

				// step 5: we close the document
				document.close();
			}

		} catch (final IOException e) {
			throwBuildException(e);
		} catch (final DocumentException e) {
			throwBuildException(e);
		}

	}

	/**
	 * define the numberformat for the pages: _%04d
	 * 
	 * @param numberformat
	 */
	public void setNumberformat(String numberformat) {
		this.numberformat = numberformat;
	}

}
