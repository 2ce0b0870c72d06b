/*
 * Static helpers shared by the infrastructure classes: logger lookup by caller, SHA-1 and hex
 * formatting, Base64 wrappers, quiet closing of sockets and streams, and argument lists for
 * logging. getClassLogger walks the current stack to name a logger after the class that called it.
 * It is used from static field initializers, so each logger takes the simple name of its declaring
 * class. Most helpers pass null through or substitute an empty value instead of throwing.
 */
package net.obralix.infra;

import android.content.Intent;

import androidx.annotation.Nullable;

import com.dorbeno.api.JsonWrapperImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PSUtils {
    /**
     * Returns the class logger of the caller class.
     *
     * @return logger of the caller class
     */
    public static Logger getClassLogger() {
        JsonWrapperImpl.init();
        // The regex strips everything up to the last dot. For example,
        // net.obralix.infra.PkgInstUtils gives the name "PkgInstUtils", and a nested class keeps
        // its $ part, as in PSExecutors$PSThreadExecutor.
        return getLogger(getCallerClassNameBefore(PSUtils.class).replaceAll(".*\\.", ""));
    }

    /**
     * Returns a normal slf4j logger.
     */
    public static Logger getLogger(String name) {
        return LoggerFactory.getLogger(name);
    }

    /**
     * Returns the caller class name before the given class is called.
     *
     * @param aClass Class before which the caller class should be searched
     * @return name of the caller class that were before the given class in the
     * stack
     */
    public static String getCallerClassNameBefore(Class aClass) {
        String loggerName = aClass.getName();
        // Frames run from innermost outward. The scan skips frames until it reaches the given
        // class, then returns the first frame of any other class, which is the code that called
        // into that class.
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        boolean nowInCallerFrames = false;
        for (StackTraceElement frame : trace) {
            if (nowInCallerFrames) {
                // after being in caller frames
                String theClassName = frame.getClassName();
                if (!theClassName.equals(loggerName)) {
                    return theClassName;
                }
            } else {
                // in prelude, check for logger class
                if (frame.getClassName().equals(loggerName)) {
                    nowInCallerFrames = true;
                }
            }
        }
        // Reached only when the given class never appears on the stack, or when no other class
        // follows it.
        return null;
    }

    /**
     * Returns a not null List.
     */
    public static List nonNull(List list) {
        // Collections.EMPTY_LIST is immutable, so callers must not add to the returned list.
        return list != null ? list : Collections.EMPTY_LIST;
    }

    static public String convertToHexString(byte[] digest) {
        StringBuffer buf = new StringBuffer();
        try {
            for (int i = 0; i < digest.length; i++) {
                // Adding 0x100 forces three hex digits, and dropping the first one leaves a
                // two-digit, zero-padded byte. For example, 0x0a becomes 0x10a, which is "10a",
                // then "0a".
                String s = Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1);
                buf.append(s);
            }
            return buf.toString();
        } catch (Exception ex) {
            throw new RuntimeException("convertToHexString FATAL error");
        }
    }

    static public byte[] sha1(byte[] src) {
        try {
            // The checked NoSuchAlgorithmException is turned into an unchecked exception, so
            // callers need no handler.
            MessageDigest sha1 = MessageDigest.getInstance("SHA1");
            byte[] digest = sha1.digest(src);
            return digest;
        } catch (Exception ex) {
            throw new RuntimeException("convertToHexString FATAL error");
        }
    }

    public static void sleep(int timeout){
        try{
            // An interrupt ends the sleep early and is swallowed here, so the thread's interrupt
            // flag stays cleared.
            Thread.sleep(timeout);
        } catch (InterruptedException ex) {}
    }

    public static List asList(Object[] args) {
        // Arrays.asList returns a fixed-size view backed by args, so later writes to the array
        // show up in the list.
        return args == null ? null : Arrays.asList(args);
    }


    public static String base64Encode(byte[] bytes) {
        return bytes == null ? null : new String(Base64.encodeBase64(bytes));
    }

    public static byte[] base64Decode(String src) {
        return src == null ? null : Base64.decodeBase64(src.getBytes());
    }

    private static void ignoreException() {/* ignore */}

    public static void closeSocket(ServerSocket socket) {
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
            ignoreException();
            /* ignore */
        }
    }

    public static void closeSocket(Socket socket) {
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
            ignoreException();
            /* ignore */
        }
    }

    public static void close(InputStream inputStream) {
        try {
            if (inputStream != null) inputStream.close();
        } catch (IOException e) {
            ignoreException();
        }
    }

    public static void close(OutputStream outputStream) {
        try {
            if (outputStream != null) outputStream.close();
        } catch (IOException e) {
            ignoreException();
        }
    }



    static boolean ALWAYS = true;


    public static String dumpIntent(Intent intent) {
        String extrasDump = "";
        if (intent != null && intent.getExtras() != null) {
            Object asdfvalue = intent.getExtras().get("asd");
            extrasDump = intent.getExtras().toString();
        }
        // Intent.toString shows only "(has extras)" for the extras, and that marker is replaced
        // with the Bundle's own text. A null intent yields "null".
        return String.valueOf(intent).replaceFirst("\\(has extras\\)", extrasDump);
    }

    @Nullable
    static List excludeSensitiveData(@Nullable Object[] args) {
        List params = asList(args);
        String paramsToString = params == null ? null : params.toString();
        // If any argument's string form contains "dsidCookie", the whole list is replaced by a
        // single placeholder item, so no argument of that call is logged. Null args stay null.
        return paramsToString != null && paramsToString.contains("dsidCookie") ? Collections.singletonList("xxx") : params;
    }

    public static String nonNull(String str){
        return (str != null) ? str : "";
    }
}
