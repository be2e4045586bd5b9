/*
 * Gives gzip compression and decompression to the compressor-engine interface, and recognises only
 * the compression method QName gzip and its media type application/gzip. supports, getContentType
 * and guessFormat map between that QName and that media type, and return false or null for
 * anything else. compress and uncompress copy the input through a gzip stream in 2048-byte chunks
 * and close both streams at the end, so callers cannot reuse them. Any other method makes both
 * throw an Exception.
 */
package com.dalrovio.morganaxproc3.tools;

import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxproc3.connectors.CompressorEngine;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.namespace.QName;

/**
 * Implementation of the standard MorganaXProc-III gzip compression.
 */
public class StandardCompressorEngine implements CompressorEngine {
    /**
     * QName with no namespace and local name gzip; every method check here compares the caller's
     * QName against it.
     */
    private final static QName GZIP = new QName("gzip");
    
    public final static String GZIP_Mediatype = "application/gzip";
    
    @Override
    public boolean supports(QName compressionMethod) {
        return GZIP.equals(compressionMethod);
    }

    @Override
    public String getContentType(QName compressionMethod) {
        if (GZIP.equals(compressionMethod)) {
            return GZIP_Mediatype;
        }
        // Null marks an unsupported method here, whereas compress and uncompress throw instead.
        return null;
    }

    @Override
    public void compress(InputStream inStream, QName compressionMethod, OutputStream outStream, Map compressionOptions) throws Exception {
        if (GZIP.equals(compressionMethod)) {
            GZIPOutputStream zip = new GZIPOutputStream(outStream);

            byte[] buf = new byte[2048];

            int len = inStream.read(buf);

            while (len != -1) {
                zip.write(buf, 0, len);
                len = inStream.read(buf);
            }

            // Closing the gzip stream writes its trailer and also closes outStream; without it the
            // output would lack the trailer.
            zip.close();

            inStream.close();
            outStream.close();
        } else {
            throw new Exception("Compression method '" + compressionMethod + "' not supported.");
        }
    }

    @Override
    public QName guessFormat(String mediatype) {
        if (GZIP_Mediatype.equals(mediatype)) {
            return GZIP;
        }
        return null;
    }

    @Override
    public void uncompress(InputStream inStream, QName compressionMethod, OutputStream outStream, Map compressionOptions) throws Exception {
        if (GZIP.equals(compressionMethod)) {

            // The constructor reads the gzip header at once, so input that is not gzip fails here
            // with an IOException before any output is written.
            GZIPInputStream zip = new GZIPInputStream(inStream);

            // Closing zip also closes inStream; outStream is closed too, so neither can be reused.
            try (zip; outStream) {
                byte[] buf = new byte[2048];
                int len = zip.read(buf);
                while (len != -1) {
                    outStream.write(buf, 0, len);
                    len = zip.read(buf);
                }
                outStream.flush();
            }
        } else {
            throw new Exception("Compression method '" + compressionMethod + "' not supported.");
        }
    }

}
