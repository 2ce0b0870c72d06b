package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.cmp.CMPMessage;

/**
 * A factory that is used to create CmpExchange objects.
 */
public class CmpMessageFactory {

	/**
	 * Creates a CmpExchange Object of the specified Type using the provided
	 * provider.
	 * 
	 * @param p
	 *            the provider configuration
	 * @param situation
	 *            the message type
	 * @return CmpExchange
	 */
	public static CmpExchange create(ProviderConfig p, CMPMessage.Type situation){
		
		
		// Only the five request types below can be built; any other type, including a response
		// type, raises an Error rather than a checked exception.
		AbstractCmpMessage exchanger;
		switch(situation){
		
			case INITIALIZATION_REQUEST:
				exchanger = new InitializationRequest();
				break;
	
			case CERTIFICATION_REQUEST:
				exchanger = new CertificationRequest();
				break;
				
			case KEY_UPDATE_REQUEST:
				exchanger = new KeyUpdateRequest();
				break;
				
			case REVOCATION_REQUEST:			
				exchanger = new RevocationRequest();
				break;
			
			case CERTIFICATE_CONFIRM:
				exchanger = new CertificateConfirm();
				break;
			
			default:
				throw new Error("Invalid message type.");
				
		}
		
		// init must run before the exchanger is returned so that it carries the provider
		// configuration.
		exchanger.init(p);
		
		return exchanger;
	}
	
}
