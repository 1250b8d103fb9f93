/*
 * Stamps a watermark on the selected pages of a PDF, either a rotated text phrase or, when an
 * image file is set, a rotated image scaled to fit the page. execute copies the input through a
 * PdfStamper and, for each page the inherited range check accepts, draws on the layer above or
 * below the existing content, depending on over. The mark is always centred on the page.
 */
package de.nm.ant.ipdf;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import java.io.File;
import java.io.IOException;

public class PdfWatermarkTask extends AbstractPagesPdfTask {

    private int angle = 45;
    private int fontsize = 96;
    private File image = null;
    private boolean over = true;
    private String text = "Entwurf";

    @Override
    public void execute() {
        try {
            File input = getInputFile("pdf", usesrcfile);
            File output = getOutputFile("pdf");
            logVerboseHeader(input, pages);

            // Watermark image
            Image img = null;
            // A given image replaces the text; text and fontsize are then not used. It is read
            // before the output is opened, so a missing image leaves no output file.
            if (image != null) {
                img = Image.getInstance(image.getAbsolutePath());
            }

            // Open the input and a stamper
            PdfReader reader = createPdfReaderFromFile(input);
            maxPage = reader.getNumberOfPages();
            PdfStamper stamper = new PdfStamper(reader, createOutputStream(output), version);
            // With rotation handling off, coordinates are in the page's unrotated space, which
            // matches the unrotated size that getPageSize returns below.
            stamper.setRotateContents(false);

            // Watermark text
            Font font = new Font(Font.FontFamily.HELVETICA, fontsize, Font.BOLD, BaseColor.LIGHT_GRAY);

            // Loop over all relevant pages
            for (int i = 1; i <= maxPage; i++) {
                if (isPageinRange(i)) {
                    // Over content is drawn on top of the page and hides what lies below it; under
                    // content is drawn first, so the page's own content can cover it.
                    PdfContentByte canvas = over ? stamper.getOverContent(i) : stamper.getUnderContent(i);
                    Rectangle pageSize = reader.getPageSize(i);
                    float pw = pageSize.getWidth();
                    float ph = pageSize.getHeight();

                    if (img == null) {
                        // The phrase is anchored at the page centre and turned by angle degrees
                        // about that point.
                        ColumnText.showTextAligned(canvas, Element.ALIGN_CENTER,
                                new Phrase(text, font), pw / 2, ph / 2, angle);
                    } else {
                        // The same Image object is reused for each page, so its rotation and scale
                        // are set again every time to match that page's size.
                        img.setRotationDegrees(angle);
                        img.scaleToFit(pw, ph);
                        float w = img.getScaledWidth();
                        float h = img.getScaledHeight();
                        // Places the scaled image so its centre is the page centre; with angle 0,
                        // a 1000x500 image on a 595x842 page scales to 595x297.5 and lands at (0,
                        // 272.25).
                        img.setAbsolutePosition((pw / 2) - (w / 2), (ph / 2) - (h / 2));
                        canvas.addImage(img);
                    }
                }
            }
            // Close stamper, which writes the output
            stamper.close();
        } catch (IOException ex) {
            throwBuildException(ex);
        } catch (DocumentException ex) {
            throwBuildException(ex);
        }
    }

    public void setAngle(int angle) {
        this.angle = angle;
    }

    public void setFontsize(int fontsize) {
        this.fontsize = fontsize;
    }

    public void setImage(File image) {
        this.image = image;
    }

    public void setOver(boolean over) {
        this.over = over;
    }

    public void setText(String text) {
        this.text = text;
    }
}
