/*
 * Encrypts a PDF with new user and owner passwords and a chosen set of permissions. execute copies
 * the input through a PdfStamper, builds the encryption mode from the aes and metadata flags,
 * collects one permission bit for each allow flag that is true, and hands both to setEncryption
 * before close writes the output. All flags default to false and aes to true, so by default the
 * output uses AES 128 and grants no rights.
 */
package de.nm.ant.ipdf;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.IOException;

public class PdfSecureTask extends AbstractPdfTask {

    private boolean aes = true;
    private boolean allow_assembly = false;
    private boolean allow_copy = false;
    private boolean allow_degraded_printing = false;
    private boolean allow_file_in = false;
    private boolean allow_modify_annotations = false;
    private boolean allow_modify_contents = false;
    private boolean allow_printing = false;
    private boolean allow_screenreaders = false;
    private boolean do_not_ecncrypt_metadata = false;
    private String newpwowner = null;
    private String newpwuser = null;

    @Override
    public void execute() {
        try {
            File input = getInputFile("pdf", usesrcfile);
            File output = getOutputFile("pdf");

            logVerboseHeader(input);
            PdfReader reader = createPdfReaderFromFile(input);
            PdfStamper stamper = new PdfStamper(reader, createOutputStream(output), version);

            // encryption type and permission bits as used by the PdfWriter
            int cryptomode = aes ? PdfWriter.ENCRYPTION_AES_128 : PdfWriter.STANDARD_ENCRYPTION_128;
            // This flag is ORed into the encryption mode, not into the permissions, because iText
            // reads it from the mode argument.
            if (do_not_ecncrypt_metadata) {
                cryptomode |= PdfWriter.DO_NOT_ENCRYPT_METADATA;
            }
            // Starting from 0 means every right stays denied unless its flag is set; the bits are
            // combined with OR, so the order of the checks does not matter.
            int permission = 0;
            if (allow_printing) {
                // Printing also sets the degraded printing bit, so full printing always includes it.
                permission |= PdfWriter.ALLOW_PRINTING;
            }
            if (allow_degraded_printing) {
                permission |= PdfWriter.ALLOW_DEGRADED_PRINTING;
            }
            if (allow_modify_contents) {
                permission |= PdfWriter.ALLOW_MODIFY_CONTENTS;
            }
            if (allow_assembly) {
                permission |= PdfWriter.ALLOW_ASSEMBLY;
            }
            if (allow_copy) {
                permission |= PdfWriter.ALLOW_COPY;
            }
            if (allow_screenreaders) {
                permission |= PdfWriter.ALLOW_SCREENREADERS;
            }
            if (allow_modify_annotations) {
                permission |= PdfWriter.ALLOW_MODIFY_ANNOTATIONS;
            }
            if (allow_file_in) {
                permission |= PdfWriter.ALLOW_FILL_IN;
            }
            // Encryption must be set before close, because closing the stamper writes the output
            // with the settings held at that moment.
            stamper.setEncryption(cryptomode, newpwuser, newpwowner, permission);
            stamper.close();
        } catch (IOException ex) {
            throwBuildException(ex);
        } catch (DocumentException ex) {
            throwBuildException(ex);
        }
    }

    public void setAes(boolean aes) {
        this.aes = aes;
    }

    public void setAllow_assembly(boolean allowAssembly) {
        allow_assembly = allowAssembly;
    }

    public void setAllow_copy(boolean allowCopy) {
        allow_copy = allowCopy;
    }

    public void setAllow_degraded_printing(boolean allowDegradedPrinting) {
        allow_degraded_printing = allowDegradedPrinting;
    }

    public void setAllow_file_in(boolean allowFileIn) {
        allow_file_in = allowFileIn;
    }

    public void setAllow_modify_annotations(boolean allowModifyAnnotations) {
        allow_modify_annotations = allowModifyAnnotations;
    }

    public void setAllow_modify_contents(boolean allowModifyContents) {
        allow_modify_contents = allowModifyContents;
    }

    public void setAllow_printing(boolean allowPrinting) {
        allow_printing = allowPrinting;
    }

    public void setAllow_screenreaders(boolean allowScreenreaders) {
        allow_screenreaders = allowScreenreaders;
    }

    public void setDo_not_ecncrypt_metadata(boolean doNotEcncryptMetadata) {
        do_not_ecncrypt_metadata = doNotEcncryptMetadata;
    }

    public void setNewpwowner(String newpwowner) {
        this.newpwowner = newpwowner;
    }

    public void setNewpwuser(String newpwuser) {
        this.newpwuser = newpwuser;
    }
}
