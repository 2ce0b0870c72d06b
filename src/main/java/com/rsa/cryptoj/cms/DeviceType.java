/*
 * Defines a closed set of three device kinds and parses their names case-insensitively, singly or
 * as a "/"-separated list. Only the three constants ever exist, and deserialization maps back onto
 * them, so identity comparisons elsewhere (as in FipsProviders.forDevice) stay valid.
 */
package com.rsa.cryptoj.cms;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public final class DeviceType implements Serializable {

	private static final String DEVICE_PARAM_ERROR = "Device parameter invalid";

	private static final long serialVersionUID = 6323798119549359246L;

	private final String name;

	public static final DeviceType JAVA = new DeviceType("Java");

	public static final DeviceType NATIVE = new DeviceType("Native");

	public static final DeviceType PKCS11 = new DeviceType("PKCS11");


	private DeviceType(String name) {
		this.name = name;
	}

	public static DeviceType parse(String string) {
		DeviceType result = lookup(string);
		if (result == null) {
			throw new DeviceTypeException("Invalid device: " + string);
		}
		return result;
	}

	/**
	 * Null, empty, or any single unknown entry rejects the whole array.
	 */
	public static DeviceType[] parseAll(String[] strings) {
		if (strings == null) {
			throw new DeviceTypeException(DEVICE_PARAM_ERROR);
		}
		if (strings.length == 0) {
			throw new DeviceTypeException(DEVICE_PARAM_ERROR);
		}
		DeviceType[] types = new DeviceType[strings.length];
		for (int i = 0; i < strings.length; i++) {
			types[i] = lookup(strings[i]);
			if (types[i] == null) {
				throw new DeviceTypeException(DEVICE_PARAM_ERROR);
			}
		}
		return types;
	}

	/**
	 * Example: "java/PKCS11" yields [JAVA, PKCS11]. An empty string splits to one empty entry,
	 * which fails lookup and throws. The returned list is fixed-size.
	 */
	public static List<DeviceType> parseList(String string) {
		if (string == null) {
			throw new DeviceTypeException(DEVICE_PARAM_ERROR);
		}
		DeviceType[] types = parseAll(string.split("/"));
		return Arrays.asList(types);
	}


	/**
	 * Returns null, not an exception, for unknown or null names; the public parsers turn that into
	 * DeviceTypeException.
	 */
	private static DeviceType lookup(String string) {
		if ("Java".equalsIgnoreCase(string)) {
			return JAVA;
		}
		if ("Native".equalsIgnoreCase(string)) {
			return NATIVE;
		}
		if ("PKCS11".equalsIgnoreCase(string)) {
			return PKCS11;
		}
		return null;
	}

	/**
	 * Replaces the deserialized copy with the matching constant so == keeps working.
	 */
	private Object readResolve() {
		return lookup(name);
	}

	@Override
	public String toString() {
		return name;
	}
}
