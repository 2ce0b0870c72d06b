/*
 * Loads PKCS #11 provider settings (name, native library path, description, token label) from a
 * properties stream or file. Each result is cached in a static registry keyed by the name passed
 * to loadConfig. A cached entry is returned without reading the stream again, until unregister
 * removes it.
 */
package com.rsa.cryptoj.cms;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class Pkcs11Config {

    private static final String LOAD_ERROR_MESSAGE =
	"Error loading PKCS11 configuration.";

    private static final String DEFAULT_DESCRIPTION =
	    VersionInfo2.getProductName() +
	    ", Sample Vendor Inc.. JsafeJCE PKCS#11 Security Provider" +
	    " (implements RSA, DSA; AES; MD5, SHA1, SHA224, SHA256, SHA384" +
	    ", SHA512; HMAC-MD5, HMAC-SHA1; RNG)";

    private final static Map<String, Pkcs11Config> REGISTRY =
	    new HashMap<String, Pkcs11Config>();

    private final String name;

    private final String library;

    private final String description;

    private final String tokenLabel;

    public Pkcs11Config(String name, String library, String description,
	    String tokenLabel) {
	checkLibraryPath(library);
	this.name = name;
	this.library = library;
	this.description = description;
	this.tokenLabel = tokenLabel;
    }

    public static Pkcs11Config loadConfig(String name, InputStream configStream) {
	Pkcs11Config ret;
	InputStream stream = configStream;

	ret = REGISTRY.get(name);
	if (ret != null) {
	    return ret;
	}

	Properties properties = new Properties();
	try {
	    // With no stream given, the lookup name is used as a file path. Either a missing file or a
	    // read error surfaces as IllegalArgumentException.
	    if (stream == null) {
		stream = new FileInputStream(name);
	    }
	    properties.load(stream);
	} catch (FileNotFoundException e) {
	    throw new IllegalArgumentException(LOAD_ERROR_MESSAGE, e);
	} catch (IOException e) {
	    throw new IllegalArgumentException(LOAD_ERROR_MESSAGE, e);
	} finally {
	    // The stream is closed here whether the caller supplied it or it was opened above; an
	    // exception from close is ignored.
	    if (stream != null) {
		try {
		    stream.close();
		} catch (IOException e) {
		}
	    }
	}
	// A missing library property makes the constructor throw, so nothing is registered. A missing
	// name becomes empty, and a missing description falls back to the default text.
	ret = new Pkcs11Config(properties.getProperty("name", ""),
		properties.getProperty("library"),
		properties.getProperty("description", DEFAULT_DESCRIPTION),
		properties.getProperty("tokenLabel"));

	// The entry is stored under the lookup name, not under the name property read from the file.
	REGISTRY.put(name, ret);

	return ret;
    }

    public static void unregister(String name) {
	REGISTRY.remove(name);
    }

    private void checkLibraryPath(String library) {
	if (library == null) {
	    throw new IllegalArgumentException(
		    "Attributes " + "libraryPath must be set.");
	}
    }

    public String getName() {
	return name;
    }

    public String getLibrary() {
	return library;
    }

    public String getDescription() {
	return description;
    }

    public String getTokenLabel() {
	return tokenLabel;
    }

}
