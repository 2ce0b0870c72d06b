package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.cmp.CMPRequestMessage;
import com.rsa.jsafe.cert.cmp.CMPResponseMessage;
import com.rsa.jsafe.cert.cmp.CMPServerConfig;
import com.rsa.jsafe.cert.cmp.MessageProtection;

import java.security.SecureRandom;

/**
 * Used for exchanging CMP messages.
 */
public interface CmpExchange {

	/**
	 * The specific protectRequest method used for each separate message.
	 */
	void protectRequest(CMPRequestMessage request, MessageProtection protection, SecureRandom random);

	/**
	 * The specific exchange method used for each separate message.
	 */
	CMPResponseMessage exchange(CMPServerConfig serverConfig);
}
