package app.tnc;

import java.util.Base64;

/**
 * Base64 form of the TNC payloads carried in the msg= field of tnchcupdate.cgi.
 */
public class PayloadEncoder {
    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String text) {
        // The MIME decoder skips line breaks and other characters outside the alphabet, so wrapped
        // msg= text still decodes.
        return Base64.getMimeDecoder().decode(text);
    }
}
