/*
 * Copies an input PDF page by page into a new file and splices other pages in before or after
 * chosen page numbers. createInsert turns the nested Pages and PdfFilePages elements into two rule
 * lists sorted by page; execute then, for each input page, adds the matching before rules, the
 * page itself and the matching after rules. For each rule, insertPdf adds either one blank page or
 * the selected pages of another PDF. The rule lists are rebuilt on each execute.
 */
package de.nm.ant.ipdf;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.BadPdfFormatException;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfReader;

import de.nm.ant.ipdf.pages.InsertPageRule;
import de.nm.ant.ipdf.range.PageRange;
import de.nm.ant.ipdf.types.Pages;
import de.nm.ant.ipdf.types.PdfFilePages;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

/**
 * insert pages to pdf.
 * 
 */
public class PdfInsertTask extends AbstractPdfTask {

	/**
	 * all types Pages and subclass of (also PdfFilePage).
	 */
	private final List<Pages> pdffiles = new ArrayList<Pages>();
	/**
	 * Sorted by target page; createPageList needs this order to find all rules for one page as one
	 * run.
	 */
	private ArrayList<InsertPageRule> pdflistebefore;
	private ArrayList<InsertPageRule> pdflisteafter;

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
		pdflistebefore = new ArrayList<InsertPageRule>();
		pdflisteafter = new ArrayList<InsertPageRule>();
		int beforepage;
		int afterpage;
		boolean empty;
		InsertPageRule ipr;
		PageRange pr;
		for (final Pages fs : pdffiles) {
			beforepage = fs.getBeforepage();
			afterpage = fs.getAfterpage();
			empty = fs.isEmpty();
			// NOTSET marks an unset page; a rule needs at least one, and when both are set only
			// beforepage is used.
			if (beforepage == Pages.NOTSET && afterpage == Pages.NOTSET)
				throw new BuildException("pdfinsert: beforepage or afterpage must be set!");

			File f = null;
			// A PdfFilePages element must name an existing file, checked before the output is
			// opened; a plain Pages element gets a PageRange built without arguments and no file.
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

			if (beforepage != Pages.NOTSET) {
				ipr = new InsertPageRule(beforepage, pr, f, empty);
				pdflistebefore.add(ipr);
			} else {
				ipr = new InsertPageRule(afterpage, pr, f, empty);
				pdflisteafter.add(ipr);
			}
			// Landscape and page size are used only by blank rules, which insertPdf turns into an
			// empty page of that size.
			ipr.setLandscape(fs.isLandscape());
			ipr.setPagesize(fs.getPagesize());
		}

		Comparator<InsertPageRule> comparator = new Comparator<InsertPageRule>() {

			// Returns 0 for the same page; the sort is stable, so rules on one page keep the build
			// file's order.
			public int compare(InsertPageRule o1, InsertPageRule o2) {
				if (o1.getPage() > o2.getPage())
					return 1;
				else if (o1.getPage() < o2.getPage())
					return -1;
				return 0;
			}
		};

		Collections.sort(pdflistebefore, comparator);
		Collections.sort(pdflisteafter, comparator);
	}

	/**
	 * Collects the run of rules whose page equals the given one and stops at the first rule after
	 * the run: for pages [2, 3, 3, 5] and page 3 it returns both page-3 rules and stops at 5. With
	 * no match it returns an empty list.
	 */
	private ArrayList<InsertPageRule> createPageList(final int page, boolean before) {
		ArrayList<InsertPageRule> il = new ArrayList<InsertPageRule>();

		boolean found = false;
		int n = before ? pdflistebefore.size() : pdflisteafter.size();
		for (int i = 0; i < n; i++) {
			final InsertPageRule ir = before ? pdflistebefore.get(i) : pdflisteafter.get(i);
			if (ir.getPage() == page) {
				il.add(ir);
				found = true;
			} else if (found && ir.getPage() != page) {
				return il;
			}
		}

		return il;
	}

	@Override
	public void execute() {
		try {
			final File input = getInputFile("pdf", usesrcfile);
			final File output = getOutputFile("pdf");

			logVerboseHeader(input);

			createInsert();

			final PdfReader reader = createPdfReaderFromFile(input);
			final Document document = new Document();
			final PdfCopy copy = new PdfCopy(document, createOutputStream(output));
			copy.setPdfVersion(version);

			document.open();

			final int numberOfPages = reader.getNumberOfPages();
			for (int i = 1; i <= numberOfPages; i++) {
				// Rules for LASTPAGE go before or after the last page, after the rules for its own
				// number.
				insertPdf(copy, i, true);
				if (i == numberOfPages)
					insertPdf(copy, Pages.LASTPAGE, true);

				// The input page sits between its before and after rules, so a before rule on page
				// 1 puts its pages at the very start of the output.
				copy.addPage(copy.getImportedPage(reader, i));

				insertPdf(copy, i, false);
				if (i == numberOfPages)
					insertPdf(copy, Pages.LASTPAGE, false);
			}

			document.close();
			copy.close();
		} catch (final IOException e) {
			throwBuildException(e);
		} catch (final DocumentException e) {
			throwBuildException(e);
		}
	}

	/**
	 * @param before
	 *            before or after the page
	 */
	private void insertPdf(final PdfCopy copy, final int i, boolean before) throws IOException, BadPdfFormatException {
		final ArrayList<InsertPageRule> il = createPageList(i, before);
		InsertPageRule ir;
		int mp, n = il.size();
		for (int ip = 0; ip < n; ip++) {
			ir = il.get(ip);

			if (ir.isEmpty()) {
				copy.addPage(createEmptyPage(ir.getPagesize(), ir.isLandscape()), 0);
			} else {
				final File infile = ir.getPdffile();
				if (infile == null)
					throw new BuildException("pdfinsert: 'file' not set!");
				if (!infile.exists())
					throw new BuildException("pdfinsert: file " + infile.getAbsolutePath() + " not found!");

				// Each rule opens its own reader, with the same owner password as the main input.
				final PdfReader inreader = createPdfReaderFromFile(infile);
				final PageRange pr = ir.getPagerange();
				mp = inreader.getNumberOfPages();
				// The range is checked against this file's own page count.
				pr.setMaxPage(mp);

				// Pages are taken in ascending order, whatever order the page list names them in.
				for (int p = 1; p <= mp; p++) {
					if (pr.isPageinRange(p)) {
						if (verbose) {
							log("insert: " + infile + "(" + p + ")", Project.MSG_INFO);
						}
						copy.addPage(copy.getImportedPage(inreader, p));
					}
				}
			}
		}
	}

}
