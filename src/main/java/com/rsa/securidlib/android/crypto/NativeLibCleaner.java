/*
 * Deletes files by name from the app's private files directory: each entry of a fixed cleanup
 * list, then a signature file. The directory is resolved from the given Context again for each
 * file. Files that are absent are skipped without error, and the per-file result is discarded by
 * the caller.
 */
package com.rsa.securidlib.android.crypto;

import android.content.Context;

import java.io.File;

public final class NativeLibCleaner {
	
	private static final String TAG = "com.rsa.securidlib.android.c.s";
	
	// native library files
    private static final String[] LIBRARY_FILES = new String[] {
    	"libccme_asym.so",
    	"libccme_aux_entropy.so",
    	"libccme_base.so",
    	"libccme_base_non_fips.so",
    	"libccme_ecc.so",
    	"libccme_ecc_accel_fips.so",
    	"libccme_ecc_accel_non_fips.so",
    	"libccme_ecc_non_fips.so",
    	"libccme_ecdrbg.so",
    	"libccme_error_info.so",
    	"libcryptocme.so",
    	"libncm.so",
    	"libncm_fips140.so"    	
    };
    
    /**
     * Deleted on every call to deleteStaleLibraries, each name relative to the files directory.
     */
    private static final String[] CLEANUP_FILES = new String[] {
    	"libccme_asym.so",
    	"libccme_base.so",
    	"libcryptocme.so",
    	"libncm_fips140.so",
    	"jcmandroidfips.jar",
    	"jcmandroidfips.dex" 
    };
    
    /**
     * Private, so the class is only used through its static method.
     */
    private NativeLibCleaner() {
    	// do not construct
    }
    
	private static String getFilesDirPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }	

	/**
	 * delete any stale copies of the native crypto libraries and jars
	 * from the app's files directory
	 */
	public static void deleteStaleLibraries(Context context) {
		// native lib
		for (String candidate : CLEANUP_FILES) {	
			deleteFile(context, candidate);
		}
		// signature file of the native library
		deleteFile(context, "libcryptocme.sig");
	}
	
	/**
	 * Returns true whenever the file existed beforehand; the result of File.delete is not
	 * consulted, so true does not confirm removal.
	 */
	private static boolean deleteFile(Context context, String filename) {		
		File f = new File(getFilesDirPath(context), filename);
		if (f.exists()) {
			f.delete();
			return true;
		}
		return false;
	} 

}
