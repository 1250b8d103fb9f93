package de.nm.ant.ipdf;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfRectangle;
import com.itextpdf.text.pdf.PdfStamper;

import de.nm.string.XString;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.tools.ant.taskdefs.Execute;
import org.apache.tools.ant.taskdefs.ExecuteStreamHandler;

/**
 * set crop page to pdf.
 * 
 */
public class PdfCropPageTask extends AbstractPagesPdfTask {

	private boolean autocrop = false;
	private boolean useHiRes = false;

	private float llx;
	private float lly;
	private float urx;
	private float ury;

	private boolean addOnePoint = true;

	private final HashMap<Integer, String> pagemap = new HashMap<Integer, String>();

	public void execute() {
		File input = getInputFile("pdf", usesrcfile);
		File output = getOutputFile("pdf");

		logVerboseHeader(input, pages);

		try {
			if (autocrop)
				runGhostScript(input);

			PdfReader reader = createPdfReaderFromFile(input);
			// Must be set before the first isPageinRange call, because the page range is built
			// once from this value.
			maxPage = reader.getNumberOfPages();
			PdfStamper stamper = new PdfStamper(reader, createOutputStream(output), version);
			PdfRectangle rect;
			for (int i = 1; i <= maxPage; i++) {
				if (!isPageinRange(i))
					continue;

				PdfDictionary pageDict = reader.getPageN(i);
				// Pages without a bounding box keep their old crop box.
				if ((rect = getRectangle(i)) != null)
					pageDict.put(PdfName.CROPBOX, rect);
			}

			// complete
			stamper.close();
		} catch (IOException e) {
			throwBuildException(e);
		} catch (DocumentException e) {
			throwBuildException(e);
		}

	}

	/**
	 * return the rectangle out of pdf or create from values.
	 * 
	 * @param page
	 *            The page number, the first is 1.
	 * @return null if no rectangle is found.
	 */
	private PdfRectangle getRectangle(int page) {
		PdfRectangle rect = null;
		if (autocrop) {
			// With autocrop the four edge values become margins; addOnePoint replaces any set
			// values with 1, so the box grows by one point on each side.
			if (addOnePoint) {
				llx = 1;
				lly = 1;
				urx = 1;
				ury = 1;
			}

			String boundingbox = pagemap.get(page);
			if (boundingbox != null) {
				// The box text is "llx lly urx ury", e.g. " 10 20 300 400" becomes 9 19 301 401
				// with one point added. Missing or bad numbers give no crop box; fewer than four
				// parts would throw past this catch.
				String[] bbox = boundingbox.trim().split(" ", 4);
				try {
					float xllx = Float.parseFloat(bbox[0]) - llx;
					float xlly = Float.parseFloat(bbox[1]) - lly;
					float xurx = Float.parseFloat(bbox[2]) + urx;
					float xury = Float.parseFloat(bbox[3]) + ury;
					rect = new PdfRectangle(xllx, xlly, xurx, xury);
				} catch (NumberFormatException e) {
					rect = null;
				}
			}
		} else {
			// Without autocrop the same fixed box is used for every page.
			rect = new PdfRectangle(llx, lly, urx, ury);
		}
		logDebug(XString.concat(new Object[] { "page ", String.valueOf(page), "  ", rect }));
		return rect;
	}

	/**
	 * read the bounding box of each page from the ghostscript output.
	 * 
	 * @param stream
	 */
	@SuppressWarnings("deprecation")
	private void parseOutput(ByteArrayOutputStream stream) {
		try {
			String line;

			String bb;
			if (useHiRes)
				bb = "%%HiResBoundingBox:";
			else
				bb = "%%BoundingBox:";

			ByteArrayInputStream bin = new ByteArrayInputStream(stream.toByteArray());
			BufferedReader in = new BufferedReader(new InputStreamReader(bin));
			// Pages are numbered in the order the box lines appear, starting at 1, so the n-th
			// matching line belongs to page n.
			int page = 1;
			while ((line = in.readLine()) != null) {
				// The HiRes line does not start with the plain prefix, so only one kind is
				// collected.
				if (line.startsWith(bb)) {
					String boundingbox = line.substring(bb.length());
					pagemap.put(page++, boundingbox);
				}
			}
			in.close();
			bin.close();
			stream.close();
		} catch (IOException e) {
		}
	}

	@SuppressWarnings("deprecation")
	private void runGhostScript(File input) throws IOException {
		// output of ghostscript
		ByteArrayOutputStream stream = new ByteArrayOutputStream(buffersize);
		ExecuteStreamHandler esh = executeStreamHandler(stream);
		Execute exeCmd = new Execute(esh, null);
		setExecuteWorkingDir(exeCmd, workdir);
		ArrayList<String> arguments = new ArrayList<String>();
		// The bbox device prints the bounding box of each page instead of rendering it.
		arguments.add("-sDEVICE=bbox");
		arguments.add("-dBATCH");
		arguments.add("-dNOPAUSE");
		arguments.add("-c");
		arguments.add("save");
		arguments.add("pop");
		arguments.add("-f");
		arguments.add(input.getAbsolutePath());

		executeCmd(esh, exeCmd, arguments, "gs");

		logDebug(stream.toString());
		parseOutput(stream);
	}

	/**
	 * add one point to each side of the rectangle, because of a rounding
	 * problem.
	 * 
	 * @param addOnePoint
	 */
	public void setAddOnePoint(boolean addOnePoint) {
		this.addOnePoint = addOnePoint;
	}

	/**
	 * call this if ghostscript is found in path. ghostscript must run with
	 * command "gs". ghoscript is invoked with <code>-sDEVICE=bbox -dBATCH -dNOPAUSE -c save pop -f <i>pdffile</i></code>
	 * , and the pdf boundingbox is scanned. If this is not set, llx, lly, urx
	 * and ury are used, values are in spt.
	 * 
	 * @param autocrop
	 */
	public void setAutocrop(boolean autocrop) {
		this.autocrop = autocrop;
	}

	/**
	 * x startpoint in spt.
	 * 
	 * @param llx
	 */
	public void setLlx(float llx) {
		this.llx = llx;
	}

	/**
	 * y start point in spt.
	 * 
	 * @param lly
	 */
	public void setLly(float lly) {
		this.lly = lly;
	}

	/**
	 * x end point in spt.
	 * 
	 * @param urx
	 */
	public void setUrx(float urx) {
		this.urx = urx;
	}

	/**
	 * y end point in spt.
	 * 
	 * @param ury
	 */
	public void setUry(float ury) {
		this.ury = ury;
	}

	/**
	 * if <code>autocrop="true"</code>, useHiRes defines if the
	 * "%%HiResBoundingBox" or the "%%BoundingBox" from the ghostscript output
	 * is to be used.<br/>
	 * default is <code>false</code>
	 * 
	 * @param useHiRes
	 */
	public void setUseHiRes(boolean useHiRes) {
		this.useHiRes = useHiRes;
	}
}
