package net.jalnero.tnc.NARPlatform.android;

import net.jalnero.tnc.HttpNAR.IProxyAuth;

/**
 * Proxy authentication for flows where proxy authentication is not
 * supported. Initialization does nothing.
 */
public final class AndroidProxyAuth implements IProxyAuth
{
	/**
	 * Credentials are ignored; Android supports no proxy authentication.
	 */
	@Override
	public void Initialize(String sUser, String sPassword, String sDomain) {

	}

}
