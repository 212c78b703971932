/*
 * Stands in for the app's backend (which can't be had): the body envelope both sides use, written
 * from the app's own codec (GsonRequest.getBody / parseNetworkResponse).
 */
package com.ralmefen.backend;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * JSON text, UTF-8, gzip, low bit of each byte of the first half flipped, hex (upper case).
 */
public final class Codec {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private Codec() {
    }

    /** Encodes a JSON text; non-ASCII is escaped first, as the mail channel reads ISO-8859-1. */
    public static String encode(String json) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try (GZIPOutputStream zos = new GZIPOutputStream(os)) {
            zos.write(ascii(json).getBytes(StandardCharsets.US_ASCII));
        }
        byte[] buff = xor(os.toByteArray());
        StringBuilder sb = new StringBuilder(buff.length * 2);
        for (byte b : buff) {
            sb.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
        }
        return sb.toString();
    }

    /** Decodes a body; every character that is not a hex digit is dropped first. */
    public static String decode(String body) throws IOException {
        String hex = body.replaceAll("[^0-9A-Fa-f]", "");
        if (hex.length() % 2 != 0) {
            throw new IOException("odd hex length");
        }
        byte[] buff = new byte[hex.length() / 2];
        for (int i = 0; i < buff.length; i++) {
            buff[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        try (GZIPInputStream zis = new GZIPInputStream(new ByteArrayInputStream(xor(buff)))) {
            return new String(zis.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static byte[] xor(byte[] buff) {
        for (int i = 0; i < buff.length / 2; i++) {
            buff[i] ^= 1;
        }
        return buff;
    }

    private static String ascii(String json) {
        StringBuilder sb = new StringBuilder(json.length());
        for (char c : json.toCharArray()) {
            if (c < 128) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }
}
