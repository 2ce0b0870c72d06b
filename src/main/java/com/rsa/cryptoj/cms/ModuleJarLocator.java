/*
 * Finds the jar file that holds the JCM ModuleLoader class and returns it as a File. Throws
 * SecurityException when no jar can be opened.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.jcm.ModuleLoader;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.jar.JarFile;

public class ModuleJarLocator {
  private static Class<?> moduleClass = ModuleLoader.class;

  public static File locateJarFile() {
    URL location;
    if (FipsConfig.isJnlp()) {
      // Under JNLP, the class file's resource URL is used; for a class inside a jar this is a jar:
      // URL, which openJarConnection handles.
      location = moduleClass.getResource(toResourcePath(moduleClass.getName()));
    } else {
      location = AccessController.doPrivileged(new PrivilegedAction<URL>() {

        public URL run() {
          return resolveLocation();
        }

        // A SecurityException while reading the code source gives null, which later becomes the
        // "not found" SecurityException.
        protected URL resolveLocation() {
          try {
            return moduleClass.getProtectionDomain().getCodeSource().getLocation();
          } catch (SecurityException ex) {
            return null;
          }
        }

      });
    }
    JarFile jarFile = openJar(location);
    if (jarFile == null) {
      throw new SecurityException("Required jcm jar file not found.");
    } else {
      // Only the path is kept, and the JarFile is closed before returning.
      File result = new File(jarFile.getName());
      closeJar(jarFile);
      return result;
    }
  }

  private static String toResourcePath(String className) {
    return "/" + className.replaceAll("\\.", "/") + ".class";
  }

  private static JarFile openJar(URL classBase) {
    if (classBase == null)
      return null;

    if (classBase.getProtocol().equals("jar"))
      return openJarConnection(classBase);

    try {
      // The '+' is escaped first because URLDecoder turns '+' into a space. For example,
      // "/opt/a+b/jcm.jar" keeps its '+', while "%20" still becomes a space.
      File path = new File(URLDecoder.decode(classBase.getPath().replace("+", "%2B"), "UTF-8"));
      return new JarFile(path);
    } catch (IOException e) {
      return null;
    }
  }

  private static void closeJar(JarFile jar) {
    if (jar == null)
      return;

    try {
      jar.close();
    } catch (IOException e) {
      // ignore
    }
  }

  private static JarFile openJarConnection(URL classBase) {
    JarURLConnection urlConnection;
    try {
      urlConnection = (JarURLConnection) classBase.openConnection();
      return urlConnection.getJarFile();
    } catch (Throwable e) {
      return null;
    }
  }
}
