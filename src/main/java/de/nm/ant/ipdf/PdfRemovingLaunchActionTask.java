/*
 * Rewrites every Launch action in a PDF into a JavaScript action that runs the configured script.
 * execute opens the input with a PdfReader and a PdfStamper, scans every object in the
 * cross-reference table, and edits in place each dictionary whose /A entry is a Launch action.
 * Closing the stamper writes the changed objects to the output file.
 */
package de.nm.ant.ipdf;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfObject;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfString;

import java.io.File;
import java.io.IOException;

public class PdfRemovingLaunchActionTask extends AbstractPdfTask {

    private String javascript = "app.alert('Launch Application Action removed by iText');\r";

    @Override
    public void execute() {
        try {
            File input = getInputFile("pdf", usesrcfile);
            File output = getOutputFile("pdf");
            logVerboseHeader(input);

            // Create a iText reader and a stamper
            PdfReader reader = createPdfReaderFromFile(input);
            PdfStamper stamper = new PdfStamper(reader, createOutputStream(output), version);

            // Loop over all objects
            int i, n = reader.getXrefSize();
            PdfObject object;
            PdfDictionary dic;
            // Object 0 is the head of the PDF free list, so the scan starts at 1.
            for (i = 1; i < n; i++) {
                object = reader.getPdfObject(i);

                //  is it a dictionary?
                if (object instanceof PdfDictionary) {
                    dic = (PdfDictionary) object;

                    // if it has an /A action with /S /Launch
                    PdfDictionary action = dic.getAsDict(PdfName.A);
                    // Only dictionaries whose /A action has subtype /Launch are changed; all other
                    // objects pass through untouched.
                    if (action != null && PdfName.LAUNCH.equals(action.getAsName(PdfName.S))) {
                        // Drops the launch target entries, then turns the same dictionary into a
                        // JavaScript action, so whatever refers to it now runs the script.
                        action.remove(PdfName.F);
                        action.remove(PdfName.WIN);
                        action.put(PdfName.S, PdfName.JAVASCRIPT);
                        action.put(PdfName.JS, new PdfString(javascript));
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

    public void setJavascript(String javascript) {
        this.javascript = javascript;
    }
}
