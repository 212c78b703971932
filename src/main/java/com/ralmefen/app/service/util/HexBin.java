package com.ralmefen.app.service.util;

/**
 * Codificacion hexadecimal del cuerpo de los request/response: dos digitos
 * en mayuscula por byte al codificar, cualquier caso al decodificar.
 */
public final class HexBin {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private HexBin() {
    }

    public static String encode(byte[] buff) {
        if (buff == null)
            return null;

        char[] out = new char[buff.length * 2];
        for (int i = 0; i < buff.length; i++) {
            out[2 * i] = DIGITS[(buff[i] >> 4) & 0xF];
            out[2 * i + 1] = DIGITS[buff[i] & 0xF];
        }
        return new String(out);
    }

    /**
     * Returns null for null input, an odd length or a character that is not a hex digit.
     */
    public static byte[] decode(String hex) {
        if (hex == null || hex.length() % 2 != 0)
            return null;

        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0)
                return null;
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
}
