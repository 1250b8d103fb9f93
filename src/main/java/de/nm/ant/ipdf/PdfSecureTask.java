package de.nm.ant.ipdf;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import java.io.File;
import java.io.IOException;

/**
 * Ant task that encrypts the PDF with new passwords and a chosen set of permissions.
 */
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
            int cryptomode = aes ? 2 : 1;
            if (do_not_ecncrypt_metadata) {
                cryptomode |= 8;
            }
            // Starting from 0, every permission is denied unless its flag is set.
            int permission = 0;
            if (allow_printing) {
                // Printing also sets 4, so full printing always includes degraded printing.
                permission |= 0x804;
            }
            if (allow_degraded_printing) {
                permission |= 4;
            }
            if (allow_modify_contents) {
                permission |= 8;
            }
            if (allow_assembly) {
                permission |= 0x400;
            }
            if (allow_copy) {
                permission |= 0x10;
            }
            if (allow_screenreaders) {
                permission |= 0x200;
            }
            if (allow_modify_annotations) {
                permission |= 0x20;
            }
            if (allow_file_in) {
                permission |= 0x100;
            }
            // A null owner password lets iText make a random one, so the owner rights cannot be
            // used afterwards.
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
