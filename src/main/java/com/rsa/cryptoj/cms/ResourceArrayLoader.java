/*
 * Loads arrays of byte arrays or int arrays from binary resources. It reads from the configured
 * jar when that jar opens, and from the classpath otherwise. A resource holds an unsigned 16-bit
 * count, then, for each element, an unsigned 16-bit byte length followed by that many bytes.
 */
package com.rsa.cryptoj.cms;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ResourceArrayLoader extends JarResources {
    /**
     * Read an array of byte or int arrays.
     *
     * @param name The resource name.
     * @param size The size of an element.
     */
    private static Object loadResource(String name, int size) {
        JarFile jf = JarResources.openJarFile(JarResources.jarLocation);
        InputStream inputStream = null;
        // Without a jar file, the resource name is resolved relative to this class.
        if (jf == null) {
            inputStream = ResourceArrayLoader.class.getResourceAsStream(name);
        } else {
            JarEntry jarEntry = jf.getJarEntry(JarResources.resourcePrefix + name);
            try {
                inputStream = jarEntry == null ? null : jf.getInputStream(jarEntry);
            } catch (IOException e) {
                inputStream = null;
            }
        }

        // A missing resource gives null, after the jar is closed.
        if (inputStream == null) {
            if (jf != null) {
                try {
                    jf.close();
                } catch (IOException e) {
                }
            }
            return null;
        }
        DataInputStream dis = new DataInputStream(inputStream);
        try {
            // Example for size 1: bytes 00 02, 00 03 61 62 63, 00 01 78 give two arrays, {61 62
            // 63} and {78}.
            int count = dis.readUnsignedShort();
            Object arr = null;
            if (size == 1) {
                arr = new byte[count][];
            } else {
                arr = new int[count][];
            }
            int len;
            for (int i = 0; i < count; i++) {
                len = dis.readUnsignedShort();
                if (size == 1) {
                    ((byte[][]) arr)[i] = new byte[len];
                    dis.readFully(((byte[][]) arr)[i]);
                } else if (size == 4) {
                    // For ints, the stored length counts bytes, so a length of 8 yields two
                    // big-endian ints.
                    int[] elem = new int[len /= 4];
                    for (int j = 0; j < elem.length; j++) {
                        elem[j] = dis.readInt();
                    }
                    ((int[][]) arr)[i] = elem;
                }
            }

            return arr;
        } catch (EOFException e) {
        } catch (IOException e) {
        } finally {
            // The stream and jar are closed whether reading succeeds or fails; a truncated or
            // unreadable resource yields null.
            try {
                inputStream.close();
            } catch (IOException e1) {
            }
            if (jf != null) {
                try {
                    jf.close();
                } catch (IOException e1) {
                }
            }
        }
        return null;
    }

    /**
     * Read an array of byte arrays.
     *
     * @param name The resource name.
     */
    public static byte[][] loadByteArrays(String name) {
        return (byte[][]) loadResource(name, 1);
    }

    /**
     * Read an array of int arrays.
     *
     * @param name The resource name.
     */
    public static int[][] loadIntArrays(String name) {
        return (int[][]) loadResource(name, 4);
    }
}
