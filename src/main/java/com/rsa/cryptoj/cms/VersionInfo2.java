/*
 * Holds build identification constants behind static getters. getFullVersion joins a fixed prefix,
 * the version, the build date and the build number with spaces, and getProductName joins the
 * product constant with the version.
 */
package com.rsa.cryptoj.cms;

public final class VersionInfo2 {

	/**
	 * The private constructor leaves only the static methods usable.
	 */
	private VersionInfo2() {
	}

	private static final String VERSION = "6.2.1";
	private static final String BUILDNUM = "1450";
	private static final String BUILDDATE = "20151210";
	private static final double VERSIONNUM = 6.21;
	private static final String PRODUCT = "Crypto-J";

	public static String getVersion() {
		return VERSION;
	}

	public static double getVersionNumber() {
		return VERSIONNUM;
	}

	public static String getFullVersion() {
		StringBuffer b = new StringBuffer("CRYPTOJ");
		b.append(" ");
		b.append(VERSION);
		b.append(" ");
		b.append(BUILDDATE);
		b.append(" ");
		b.append(BUILDNUM);
		return b.toString();
	}

	public static String getProductName() {
		StringBuffer b = new StringBuffer(PRODUCT);
		b.append(" ");
		b.append(VERSION);
		return b.toString();
	}

	public static String getBuildDate() {
		return BUILDDATE;
	}

	/**
	 * Returns the build-number constant.
	 */
	public static String getBuildTime() {
		return BUILDNUM;
	}

}
