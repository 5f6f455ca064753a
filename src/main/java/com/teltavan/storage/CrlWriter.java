/*
 * Writes a CRL's DER encoding to a given file, then reports success to the log and, when enabled,
 * to the message sink.
 */
package com.teltavan.storage;

import com.teltavan.MessageSink;
import com.teltavan.util.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.cert.X509CRLHolder;

/**
 * Writes a CRL to a file in DER form.
 */
public class CrlWriter {

    private final MessageSink sink;
    private final CrlNaming crlNaming;

    /** Creates a writer reporting to the sink. */
    public CrlWriter(MessageSink sink, CrlNaming crlNaming) {
        this.sink = sink;
        this.crlNaming = crlNaming;
    }

    /** Writes the CRL to the file; true on success, false (logged) when the file cannot be written. */
    public boolean write(File file, X509CRLHolder crl) {
        // FileOutputStream replaces any existing file; on an IOException the failure is logged,
        // the sink hears nothing and false is returned.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(crl.getEncoded());
        } catch (IOException e) {
            AppLogger.getLogger().warning("Unable to write the CRL file " + file + ": " + e.getMessage());
            return false;
        }
        // The name comes from CrlNaming, that is the configured CA, not from the file actually
        // written.
        String msg = "Wrote the CRL " + crlNaming.getFileName() + " to " + file;
        AppLogger.getLogger().info(msg);
        if (sink.isEnabled()) sink.addMessage("INFO: " + msg);
        return true;
    }
}
