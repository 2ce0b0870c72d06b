/*
 * Extends the TNCC callback interface with five severity constants, a class loader getter and one
 * logging method per level; TNCClient casts its TNCC to this type for logging.
 */
package net.jalnero.tnc.interfaces;

import org.trustedcomputinggroup.tnc.ifimc.TNCC;

public interface JuniperTNCC extends TNCC {

	final public int TNC_1411_SEVERITY_ERROR = 1;
	final public int TNC_1411_SEVERITY_WARNING = 2;
	final public int TNC_1411_SEVERITY_NORMAL = 3;
	final public int TNC_1411_SEVERITY_DETAIL = 4;
	final public int TNC_1411_SEVERITY_DEBUG = 5;

	public ClassLoader getClassloader();
	
	public void logError(String msg);

	public void logWarning(String msg);

	public void logNormal(String msg);
	
	public void logDetail(String msg);

	public void logDebug(String msg);

}
