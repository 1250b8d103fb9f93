/*
 * Adds a fixed angle to the page rotation of every page in the configured range and writes the
 * result to a new PDF. execute reads the page count into the inherited maxPage, walks pages 1 to
 * maxPage through a PdfStamper, and changes only the /Rotate entry of the pages the range check
 * accepts.
 */
package de.nm.ant.ipdf;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfNumber;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import java.io.File;
import java.io.IOException;

public class PdfRotateTask extends AbstractPagesPdfTask {

    private int angle = 0;

    @Override
    public void execute() {
        File input = getInputFile("pdf", usesrcfile);
        File output = getOutputFile("pdf");
        logVerboseHeader(input, pages, output);
        try {
            PdfReader reader = createPdfReaderFromFile(input);
            maxPage = reader.getNumberOfPages();
            PdfStamper stamper = new PdfStamper(reader, createOutputStream(output), version);
            PdfDictionary pageDict;
            int rot;
            for (int i = 1; i <= maxPage; i++) {
                if (isPageinRange(i)) {
                    rot = reader.getPageRotation(i);
                    pageDict = reader.getPageN(i);
                    // The new value is the current rotation plus angle and is not reduced modulo
                    // 360, e.g. 270 + 180 is stored as 450.
                    pageDict.put(PdfName.ROTATE, new PdfNumber(rot + angle));
                }
            }
            stamper.close();
        } catch (IOException e) {
            throwBuildException(e);
        } catch (DocumentException e) {
            throwBuildException(e);
        }
    }

    public void setAngle(int angle) {
        this.angle = angle;
    }
}
