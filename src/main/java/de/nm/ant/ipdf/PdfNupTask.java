/*
 * Lays several pages of an input PDF onto each page of a new PDF, hpages across and vpages down,
 * scaling each source page to fit its cell. execute reads the input with a PdfReader, opens a
 * fresh Document of the chosen size and orientation, and draws each imported page as a scaled
 * template on the writer's direct content. After every hpages*vpages input pages it starts a new
 * output page. Margins come in an odd and an even set, picked by the output page number, and gaps
 * separate neighbouring cells; the setters only store values, so they must all run before execute.
 */
package de.nm.ant.ipdf;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfImportedPage;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.IOException;

public class PdfNupTask extends AbstractPdfTask {

    /**
     * When true, a page that is narrower or shorter than its cell is padded equally on both sides
     * instead of sitting at the cell's lower left corner.
     */
    private boolean center = true;
    private float even_bottom = 0;
    private float even_left = 0;
    private float even_right = 0;
    private float even_top = 0;
    private float hgap = 0;
    private int hpages = 1;
    private boolean landscape = false;
    private float odd_bottom = 0;
    private float odd_left = 0;
    private float odd_right = 0;
    private float odd_top = 0;
    private String pagesize = "A4";
    private float vgap = 0;
    private int vpages = 1;

    @Override
    public void execute() {
        try {
            File input = getInputFile("pdf", usesrcfile);
            File output = getOutputFile("pdf");
            logVerboseHeader(input);

            // Create iText objects
            PdfReader reader = createPdfReaderFromFile(input);
            Rectangle master_page_size = createEmptyPage(pagesize, landscape);
            Document document = new Document(master_page_size, 0, 0, 0, 0);
            PdfWriter writer = PdfWriter.getInstance(document, createOutputStream(output));
            document.open();
            PdfContentByte cb = writer.getDirectContent();
            int total = reader.getNumberOfPages();
            // Number of cells on one output page, e.g. 2 across by 3 down gives 6.
            int n = hpages * vpages;

            // Main loop
            int ipage = 1;
            int masterpage = 1;
            // Each pass fills one output page; the inner loops also test ipage, so the last sheet
            // stops early and can be left partly empty.
            while (ipage <= total) {
                // Vertical loop
                for (int v = 0; ipage <= total && v < vpages; v++) {

                    // Iterate horizontaly
                    for (int h = 0; ipage <= total && h < hpages; h++) {

                        // Set margins
                        float lm, rm, tm, bm;
                        // masterpage starts at 1, so the first output page uses the odd margins,
                        // the second the even ones, and so on.
                        if ((masterpage % 2) == 0) {
                            lm = even_left;
                            rm = even_right;
                            tm = even_top;
                            bm = even_bottom;
                        } else {
                            lm = odd_left;
                            rm = odd_right;
                            tm = odd_top;
                            bm = odd_bottom;
                        }

                        // Cell size is the space left after margins and the gaps between cells,
                        // split evenly, e.g. width 600, left and right margins 20, hgap 10 and
                        // hpages 2 give (600 - 40 - 10) / 2 = 275.
                        Rectangle unit_size = new Rectangle((master_page_size.getWidth() - lm - rm - (hgap * (hpages - 1))) / hpages,
                                (master_page_size.getHeight() - tm - bm - (vgap * (vpages - 1))) / vpages);

                        Rectangle current_page_size = reader.getPageSize(ipage);
                        PdfImportedPage page = writer.getImportedPage(reader, ipage);

                        // Scale page
                        float factor = Math.min(unit_size.getWidth() / current_page_size.getWidth(),
                                unit_size.getHeight() / current_page_size.getHeight());
                        // The smaller ratio keeps the aspect ratio and still fits both sides; a
                        // 550x850 page in a 275x400 cell gets factor 400/850 ≈ 0.47, leaving 275 -
                        // 258.8 = 16.2 spare width, so hfill is about 8.1 and vfill is 0 when
                        // centring.
                        float hfill = 0;
                        float vfill = 0;
                        if (center) {
                            hfill = (unit_size.getWidth() - current_page_size.getWidth() * factor) / 2;
                            vfill = (unit_size.getHeight() - current_page_size.getHeight() * factor) / 2;
                        }

                        // Position page
                        float offset_x = (unit_size.getWidth() * (((ipage - 1) % n) % hpages)) + hfill + lm + (hgap * h);
                        // (ipage - 1) % n is the cell index on this sheet, equal to v * hpages + h
                        // because each full sheet uses exactly n input pages. PDF y grows upward,
                        // so row r's bottom edge is the page height minus (r + 1) cell heights,
                        // the top margin and the gaps above it.
                        float offset_y = master_page_size.getHeight() - (unit_size.getHeight() * (((ipage - 1) % n) / hpages + 1)) + vfill - tm - (vgap * v);
                        // The matrix factor, 0, 0, factor scales the page evenly and moves its
                        // lower left corner to the offset.
                        cb.addTemplate(page, factor, 0, 0, factor, offset_x, offset_y);

                        // Draw rectangles of "empty" page for debugging
                        if (debug) {
                            PdfContentByte canvas = writer.getDirectContent();
                            canvas.saveState();
                            canvas.setLineWidth(2);
                            canvas.setRGBColorStroke(255, 0, 0);
                            // Subtracting the fills moves back to the cell corner, so the red box
                            // outlines the whole cell rather than the scaled page.
                            canvas.rectangle(offset_x - hfill, offset_y - vfill, unit_size.getWidth(), unit_size.getHeight());
                            canvas.stroke();
                            canvas.restoreState();
                        }
                        ipage++;
                    }
                }
                document.newPage();
                masterpage++;
            }
            // Close document
            document.close();
        } catch (IOException ex) {
            throwBuildException(ex);
        } catch (DocumentException ex) {
            throwBuildException(ex);
        }
    }

    public void setCenter(boolean center) {
        this.center = center;
    }

    public void setHgap(float hgap) {
        this.hgap = hgap;
    }

    public void setHpages(int hpages) {
        this.hpages = hpages;
    }

    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
    }

    /**
     * Splits on single whitespace into at most four parts, read as left, right, top, bottom, and
     * copies them to both margin sets. A doubled space gives an empty part, which fails to parse.
     * Whichever margin setter runs last decides a set's values.
     */
    public void setMargin(String margin) {
        if (margin != null) {
            final String[] split = margin.split("\\s", 4);
            try {
                odd_left = Float.parseFloat(split[0]);
                odd_right = Float.parseFloat(split[1]);
                odd_top = Float.parseFloat(split[2]);
                odd_bottom = Float.parseFloat(split[3]);
                even_left = odd_left;
                even_right = odd_right;
                even_top = odd_top;
                even_bottom = odd_bottom;
            } catch (NumberFormatException ex) {
                throwBuildException(ex);
            }
        }
    }

    /**
     * Same format as setMargin, but sets only the margins used on even output pages.
     */
    public void setMarginEven(String margin) {
        if (margin != null) {
            final String[] split = margin.split("\\s", 4);
            try {
                even_left = Float.parseFloat(split[0]);
                even_right = Float.parseFloat(split[1]);
                even_top = Float.parseFloat(split[2]);
                even_bottom = Float.parseFloat(split[3]);
            } catch (NumberFormatException ex) {
                throwBuildException(ex);
            }
        }
    }

    /**
     * Same format as setMargin, but sets only the margins used on odd output pages, including the
     * first.
     */
    public void setMarginOdd(String margin) {
        if (margin != null) {
            final String[] split = margin.split("\\s", 4);
            try {
                odd_left = Float.parseFloat(split[0]);
                odd_right = Float.parseFloat(split[1]);
                odd_top = Float.parseFloat(split[2]);
                odd_bottom = Float.parseFloat(split[3]);
            } catch (NumberFormatException ex) {
                throwBuildException(ex);
            }
        }
    }

    public void setPagesize(String pagesize) {
        this.pagesize = pagesize;
    }

    public void setVgap(float vgap) {
        this.vgap = vgap;
    }

    public void setVpages(int vpages) {
        this.vpages = vpages;
    }
}
