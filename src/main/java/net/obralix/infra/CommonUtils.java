/*
 * Static helpers shared by the logging code. They look up loggers named after the calling class,
 * compute SHA-1 and hex, and encode Base64 text. They also offer list and string wrappers that
 * tolerate null, and they build string forms of Intents, call arguments and the current stack.
 */
package net.obralix.infra;

import android.content.Intent;

import com.dorbeno.api.JsonWrapperImpl;

import org.apache.commons.codec.binary.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Common utilities for logging, hashing and strings
 */
public class CommonUtils {
    // logger helpers

    public static Logger getLogger(String name) {
        return LoggerFactory.getLogger(name);
    }

    /**
     * Names the logger after the first stack frame outside CommonUtils, with everything up to the
     * last dot stripped, so a static field initialised in net.obralix.infra.ClientRegistry gets
     * the logger ClientRegistry.
     */
    public static Logger getCallerLogger() {
        JsonWrapperImpl.init();
        return getLogger(getCallerClassName(CommonUtils.class).replaceAll(".*\\.", ""));
    }

    // hex helpers

    public static byte[] sha1(byte[] pwd)

    {
        // Any failure, including a null input, comes back as an unchecked RuntimeException.
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] digest = md.digest(pwd);
            return digest;
        }
        catch (Exception e) {
            throw new RuntimeException("convertToHexString FATAL error");
        }
    }

    /**
     * Walks the current stack from the innermost frame. Frames before the first one of clazz, such
     * as the stack-capture call itself, are skipped, and the first frame after clazz's run is
     * returned as the caller. Returns null if clazz is not on the stack or nothing follows it.
     */
    static public String getCallerClassName(Class clazz) {
        String myClassName = clazz.getName();
        boolean foundMe = false;

        for (StackTraceElement stel : Thread.currentThread().getStackTrace()) {
            if (!foundMe) {
                if (stel.getClassName().equals(myClassName)) {
                    // got me
                    foundMe = true;
                }
            }
            else if (!stel.getClassName().equals(myClassName)) {
                // first frame outside of the given class is the caller
                return stel.getClassName();
            }
        }
        // caller not found
        return null;
    }

    /**
     * Adding 0x100 to the unsigned byte gives a three-digit hex number whose leading 1 is dropped,
     * keeping a zero-padded pair: 0x0a gives 266, "10a", then "0a"; -1 gives 511, "1ff", then
     * "ff".
     */
    public static String toHexString(byte[] bytes)

    {
        StringBuffer sb = new StringBuffer();
        try {
            for (int i = 0; i < bytes.length; i++) {
                sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
            }
        }
        catch (Exception e) {
            throw new RuntimeException("convertToHexString FATAL error");
        }
        return sb.toString();
    }

    static public List nonNullList(List l) {
        // For null, returns the shared immutable empty list, so callers must not add to the
        // result.
        return l == null ? Collections.EMPTY_LIST : l;
    }

    static public List asList(Object[] a) {
        // Arrays.asList is a fixed-size view over a, so writes go through to the array and add or
        // remove throw.
        return a == null ? null : Arrays.asList(a);
    }

    static public String bytesToString(byte[] b) {
        if (b == null) return null;
        return new String(Base64.encodeBase64(b));
    }

    static public String intentToString(Intent i) {
        String ex = "";
        if (i != null && i.getExtras() != null) {
            // Reading any value unparcels the extras, so the toString on the next line shows their
            // contents rather than only a parcel size.
            i.getExtras().get("asd");
            ex = i.getExtras().toString();
        }
        // Intent.toString prints only a (has extras) marker; this swaps the Bundle's text in its
        // place, and a null intent gives "null".
        return String.valueOf(i).replaceFirst("\\(has extras\\)", ex);
    }

    static List sanitizeArgs(Object[] args) {

        List ret = CommonUtils.asList(args);

        String s = ret == null ? null : ret.toString();
        // The check runs on the joined text of all arguments, so one matching argument hides the
        // whole list behind a single placeholder.
        if (s != null && s.contains("dsidCookie")) {
            ret = Collections.singletonList("xxx");
        }
        return ret;
    }

    /**
     * obtains the current stack trace
     * @return a String with the stack trace
     */
    static public String getStackTraceString() {

        StringBuilder sb = new StringBuilder();
        // Includes the frames of getStackTrace and of this method; frames are separated by a tab
        // only, with no line break.
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            sb.append("\tat ");
            sb.append(element.getClassName());
            sb.append(".");
            sb.append(element.getMethodName());
            sb.append("(");
            sb.append(element.getFileName());
            sb.append(":");
            sb.append(element.getLineNumber());
            sb.append(")");
        }

        return sb.toString();
    }

    static public String nullToEmpty(String s) {
        return s != null ? s : "";
    }

}
