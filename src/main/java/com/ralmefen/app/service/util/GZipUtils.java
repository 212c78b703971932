/*
 * Compresses and decompresses whole byte arrays in memory using the GZIP format. Both directions
 * wrap byte-array streams, so the full input and output are held in memory at once.
 */
package com.ralmefen.app.service.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Utilidades para compresión/descompresión de datos
 *
 */
public class GZipUtils {

    private final static int BUFF_SIZE = 8000;

    public static byte[] compress(byte[] buff) throws IOException {

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        GZIPOutputStream zos = new GZIPOutputStream(os);

        zos.write(buff);

        // Closing the GZIP stream before reading os is required, because close writes the
        // remaining deflated data and the trailer; reading earlier would give incomplete output.
        zos.close();

        return os.toByteArray();
    }

    public static byte[] decompress(byte[] zBuff) throws IOException {

        ByteArrayInputStream    is = new ByteArrayInputStream(zBuff);
        ByteArrayOutputStream   os = new ByteArrayOutputStream();

        // The constructor reads the GZIP header immediately, so input that is not GZIP data throws
        // IOException here, outside the try block.
        GZIPInputStream zis = new GZIPInputStream(is);

        try {
            int n = 0;
            int r;
            byte[] buff = new byte[BUFF_SIZE];

            // Reads at most 8000 bytes per call until end of stream; for example, 20000
            // decompressed bytes might arrive as 8000, 8000 and 4000.
            while ((r = zis.read(buff, 0, BUFF_SIZE)) != -1) {
                os.write(buff, 0, r);
                n += r;
            }
        } finally {
            zis.close();
        }

        return os.toByteArray();
    }

}
