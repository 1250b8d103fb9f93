/*
 * Concatenates pages from several PDFs and blank pages into one new file, in the order the nested
 * Pages and PdfFilePages elements appear. createInsert first turns each element into a PageRule;
 * execute then walks those rules, where a blank rule adds one empty page and a file rule adds the
 * selected pages of that file. There is no main input file; only the output name is used.
 */
package de.nm.ant.ipdf;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfReader;

import de.nm.ant.ipdf.pages.PageRule;
import de.nm.ant.ipdf.range.PageRange;
import de.nm.ant.ipdf.types.Pages;
import de.nm.ant.ipdf.types.PdfFilePages;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

/**
 * merge pdf-files to one file.
 * 
 */
public class PdfMergeTask extends AbstractPdfTask {

	/**
	 * all types Pages and subclass of (also PdfFilePages).
	 */
	private final List<Pages> pdffiles = new ArrayList<Pages>();

	/**
	 * Kept in element order with no sorting, so this order is the page order of the output.
	 */
	private ArrayList<PageRule> pdfliste;

	public void addPages(Pages set) {
		pdffiles.add(set);
	}

	/**
	 * the same as {@link Pages}.
	 * 
	 * @param set
	 */
	public void addPdfFilePages(PdfFilePages set) {
		pdffiles.add(set);
	}

	private void createInsert() throws FileNotFoundException {
		pdfliste = new ArrayList<PageRule>();
		for (final Pages fs : pdffiles) {
			final boolean empty = fs.isEmpty();

			PageRange pr;
			File f = null;
			// A PdfFilePages element must name an existing file, and this is checked before the
			// output is opened.
			if (fs instanceof PdfFilePages) {
				PdfFilePages pfs = (PdfFilePages) fs;
				pr = new PageRange(pfs.getPages());
				f = pfs.getFile();
				if (f == null)
					throw new BuildException("pdffilepage: file must be set!");
				if (!f.exists())
					throw new FileNotFoundException(f.getAbsolutePath());
			} else {
				pr = new PageRange();
			}

			final PageRule pagerule = new PageRule(pr, f, empty);
			pagerule.setLandscape(fs.isLandscape());
			pagerule.setPagesize(fs.getPagesize());
			pdfliste.add(pagerule);
		}
	}

	@Override
	public void execute() {
		try {
			final File output = getOutputFile("pdf");

			logVerboseHeader(output);

			createInsert();

			final Document document = new Document();
			final PdfCopy copy = new PdfCopy(document, createOutputStream(output));
			copy.setPdfVersion(version);

			document.open();

			int mp;
			File infile;
			for (final PageRule pr : pdfliste) {
				if (pr.isEmpty()) {
					// The page is sized from the element's page size and landscape flag; a null
					// size gives A4.
					copy.addPage(createEmptyPage(pr.getPagesize(), pr.isLandscape()), 0);
				} else {

					infile = pr.getPdffile();
					if (!infile.exists())
						throw new BuildException("pdfmerge: file " + infile.getAbsolutePath() + " not found!");
					final PdfReader inreader = createPdfReaderFromFile(infile);

					final PageRange pagerange = pr.getPagerange();
					mp = inreader.getNumberOfPages();
					// The range is checked against this file's page count, and pages are copied in
					// ascending order into the shared PdfCopy writer.
					pagerange.setMaxPage(mp);

					for (int p = 1; p <= mp; p++) {
						if (pagerange.isPageinRange(p)) {
							if (verbose) {
								log("merge: " + infile + "(" + p + ")", Project.MSG_INFO);
							}
							copy.addPage(copy.getImportedPage(inreader, p));
						}
					}
				}
			}

			document.close();
			copy.close();
		} catch (final IOException e) {
			throwBuildException(e);
		} catch (final DocumentException e) {
			throwBuildException(e);
		}
	}

}
