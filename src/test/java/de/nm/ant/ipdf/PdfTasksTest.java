/*
 * Builds small PDFs with iText in a temporary folder, runs one target of the tasks.xml build file
 * on them through an Ant Project, and reads the written PDFs back to check page texts, boxes,
 * rotations, encryption, annotations or image placement. makeInputs runs before every test, so
 * each target finds a fresh doc.pdf and extra.pdf; some tests write a further input before calling
 * run. failure runs a target that must throw BuildException and hands back its message.
 */
package de.nm.ant.ipdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfAction;
import com.itextpdf.text.pdf.PdfAnnotation;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.Matrix;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;

import java.awt.image.BufferedImage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each task through Ant, from tasks.xml, on PDFs made here, and reads the output back.
 */
public class PdfTasksTest {

	/**
	 * JUnit gives each test a new folder and deletes it afterwards, so outputs of one test never
	 * reach another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File dir;

	@Before
	public void makeInputs() throws Exception {
		dir = tmp.getRoot();
		// doc.pdf holds "page 1" to "page 5", as DOC expects; extra.pdf holds "extra 1" to "extra
		// 3".
		makePdf("doc", "page", 5);
		makePdf("extra", "extra", 3);
	}

	private void makePdf(final String name, final String text, final int pages) throws Exception {
		final Document document = new Document();
		PdfWriter.getInstance(document, new FileOutputStream(new File(dir, name + ".pdf")));
		document.open();
		for (int i = 1; i <= pages; i++) {
			// A newPage on a still empty page adds nothing, so the file ends with exactly the
			// given number of pages.
			document.newPage();
			document.add(new Paragraph(text + " " + i));
		}
		document.close();
	}

	private void run(final String target) throws Exception {
		final Project project = new Project();
		project.init();
		// Set as a user property, ${dir} cannot be overridden by property tasks inside the build
		// file.
		project.setUserProperty("dir", dir.getAbsolutePath());
		// The build file is found next to this class on the class path and turned into a File, so
		// it must lie on the file system, not in a jar.
		ProjectHelper.configureProject(project, new File(getClass().getResource("tasks.xml").toURI()));
		project.executeTarget(target);
	}

	private String failure(final String target) throws Exception {
		try {
			run(target);
		} catch (final BuildException e) {
			return e.getMessage();
		}
		// fail throws, so the return below only satisfies the compiler.
		fail(target + " did not fail");
		return null;
	}

	private PdfReader read(final String name) throws Exception {
		return new PdfReader(new File(dir, name + ".pdf").getAbsolutePath());
	}

	private static List<String> texts(final PdfReader reader) throws Exception {
		final List<String> texts = new ArrayList<String>();
		for (int i = 1; i <= reader.getNumberOfPages(); i++) {
			// trim drops the line break the extractor adds; a blank page gives "", as merge and
			// insert expect.
			texts.add(PdfTextExtractor.getTextFromPage(reader, i).trim());
		}
		return texts;
	}

	private static final List<String> DOC = Arrays.asList("page 1", "page 2", "page 3", "page 4", "page 5");

	@Test
	public void burst() throws Exception {
		run("burst");
		assertEquals(Arrays.asList("page 2"), texts(read("burst_2")));
		assertEquals(Arrays.asList("page 3"), texts(read("burst_3")));
		// Only pages 2 and 3 are split out; no file is written for the others.
		assertFalse(new File(dir, "burst_1.pdf").exists());
		assertFalse(new File(dir, "burst_4.pdf").exists());
	}

	@Test
	public void compress() throws Exception {
		run("compress");
		assertEquals(DOC, texts(read("compressed")));
	}

	@Test
	public void croppage() throws Exception {
		// box.pdf: one page with a filled square from (100, 200) to (300, 400)
		final Document document = new Document();
		final PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(new File(dir, "box.pdf")));
		document.open();
		writer.getDirectContent().rectangle(100, 200, 200, 200);
		writer.getDirectContent().fill();
		document.close();

		run("croppage");
		final PdfReader cropped = read("cropped");
		// Page 2 of the output gets the box 10 20 300 400, printed by box as left, bottom, right,
		// top.
		assertEquals("10.0 20.0 300.0 400.0", box(cropped.getCropBox(2)));
		// Page 1 has no CropBox entry of its own, so the box went only to the selected page.
		assertNull(cropped.getPageN(1).get(PdfName.CROPBOX));
		// autocrop: gs gives the bounding box 99 199 301 401, and one point is added on each side
		assertEquals("98.0 198.0 302.0 402.0", box(read("autocropped").getCropBox(1)));
	}

	private static String box(final Rectangle r) {
		return r.getLeft() + " " + r.getBottom() + " " + r.getRight() + " " + r.getTop();
	}

	@Test
	public void insert() throws Exception {
		run("insert");
		// two rules on page 2 keep the build file's order
		assertEquals(Arrays.asList("page 1", "extra 1", "extra 2", "page 2", "page 3", "page 4", "page 5", ""),
				texts(read("inserted")));
	}

	@Test
	public void merge() throws Exception {
		run("merge");
		// Pages 1 and 2 of doc, then a blank page, then page 3 of extra.
		assertEquals(Arrays.asList("page 1", "page 2", "", "extra 3"), texts(read("merged")));
	}

	@Test
	public void nup() throws Exception {
		final PdfStamper stamper = new PdfStamper(read("doc"), new FileOutputStream(new File(dir, "protected.pdf")));
		// AES 128 with permissions 0: opening needs "user" or "owner", and only the owner password
		// grants rights; the nup target must read it with pwowner.
		stamper.setEncryption(PdfWriter.ENCRYPTION_AES_128, "user", "owner", 0);
		stamper.close();

		run("nup");
		// from the protected input with pwowner, and in place of doc.pdf without outname
		for (final String name : new String[] { "nup", "doc" }) {
			final List<String> sheets = texts(read(name));
			// Five pages fit on three sheets, two per sheet: the first holds pages 1 and 2, the
			// third only page 5.
			assertEquals(3, sheets.size());
			assertTrue(sheets.get(0), sheets.get(0).contains("page 1") && sheets.get(0).contains("page 2"));
			assertEquals("page 5", sheets.get(2));
		}
	}

	@Test
	public void removelaunchaction() throws Exception {
		final Document document = new Document();
		final PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(new File(dir, "launch.pdf")));
		document.open();
		document.add(new Paragraph("launch"));
		// A link annotation whose action launches an external program.
		writer.addAnnotation(new PdfAnnotation(writer, 10, 10, 100, 100, new PdfAction("calc.exe", null, null, null)));
		document.close();

		run("removelaunchaction");
		final PdfDictionary action = read("nolaunch").getPageN(1).getAsArray(PdfName.ANNOTS).getAsDict(0)
				.getAsDict(PdfName.A);
		// The launch action is replaced by a JavaScript action carrying a notice, and its F and
		// Win entries, which named the program, are gone.
		assertEquals(PdfName.JAVASCRIPT, action.getAsName(PdfName.S));
		assertTrue(action.getAsString(PdfName.JS).toString().contains("Launch Application Action removed"));
		assertNull(action.get(PdfName.F));
		assertNull(action.get(PdfName.WIN));
	}

	@Test
	public void rotate() throws Exception {
		run("rotate");
		final PdfReader reader = read("rotated");
		// getPdfVersion returns the digit after "1." in the header, so '4' means PDF 1.4.
		assertEquals('4', reader.getPdfVersion());
		final int[] rotations = new int[5];
		for (int i = 1; i <= 5; i++) {
			rotations[i - 1] = reader.getPageRotation(i);
		}
		// Odd pages are turned by 90 degrees, even pages are left as they were.
		assertEquals("[90, 0, 90, 0, 90]", Arrays.toString(rotations));
	}

	@Test
	public void secure() throws Exception {
		run("secure");
		final PdfReader user = new PdfReader(new File(dir, "secured.pdf").getAbsolutePath(), "user".getBytes());
		assertTrue(user.isEncrypted());
		assertFalse(user.isOpenedWithFullPermissions());
		// Of printing and copying, the user password grants only printing.
		assertEquals(PdfWriter.ALLOW_PRINTING, user.getPermissions() & (PdfWriter.ALLOW_PRINTING | PdfWriter.ALLOW_COPY));
		assertEquals(DOC, texts(user));
		assertTrue(new PdfReader(new File(dir, "secured.pdf").getAbsolutePath(), "owner".getBytes())
				.isOpenedWithFullPermissions());
		// with only an owner password it opens without one
		assertTrue(read("owneronly").isEncrypted());
	}

	@Test
	public void watermark() throws Exception {
		// A black 200 by 50 PNG serves as the image watermark.
		ImageIO.write(new BufferedImage(200, 50, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "mark.png"));

		run("watermark");
		final List<String> texts = texts(read("watermarked"));
		assertEquals("page 1", texts.get(0));
		// Only page 2 carries the DRAFT text, on top of its own content.
		assertTrue(texts.get(1), texts.get(1).contains("DRAFT") && texts.get(1).contains("page 2"));
		assertEquals("page 3", texts.get(2));
		// the image is turned by 90 degrees: its width runs up the page
		final List<Matrix> images = new ArrayList<Matrix>();
		// Collects the transformation matrix of each image drawn on page 3 of imagemark.
		new PdfReaderContentParser(read("imagemark")).processContent(3, new RenderListener() {
			public void renderImage(final ImageRenderInfo info) {
				images.add(info.getImageCTM());
			}

			public void beginTextBlock() {
			}

			public void renderText(final TextRenderInfo info) {
			}

			public void endTextBlock() {
			}
		});
		assertEquals(1, images.size());
		// I11 and I12 are the horizontal and vertical parts of the image's width vector: 0 and
		// more than 100 points mean the width runs straight up the page.
		assertEquals(0, images.get(0).get(Matrix.I11), 0.01);
		assertTrue(images.get(0).toString(), images.get(0).get(Matrix.I12) > 100);
	}

	@Test
	public void errors() throws Exception {
		assertEquals("'basename' not set!", failure("nobasename"));
		// A BuildException made from an exception takes that exception's toString as message,
		// which begins with its class name.
		assertTrue(failure("noinput").contains("FileNotFoundException"));
		assertEquals("pdffilepage: file must be set!", failure("nofile"));
		assertEquals("pdfinsert: beforepage or afterpage must be set!", failure("norule"));
	}

}
