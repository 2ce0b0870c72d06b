/*
 * Builds the body of a CMP revocation request: populate turns each revocation entry of the request
 * into a RevDetails node pairing the encoded certificate with its CRL entry details. buildContent
 * then wraps that list as RevReqContent under context tag 0x0b. populate must run before
 * buildContent, because the list stays null until then.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.cmp.CMPRequestMessage;
import com.rsa.jsafe.cert.cmp.CMPResponseMessage;
import com.rsa.jsafe.cert.cmp.RevocationDetails;
import com.rsa.jsafe.cert.cmp.RevocationRequestMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents RevocationRequest and its associated ASN.1 structure.
 */
public class RevocationRequest extends AbstractCmpMessage {

	private List<Asn1Node> revocationDetails;
	
	@Override
	void populate(CMPRequestMessage request) {
		RevocationRequestMessage revRequest = (RevocationRequestMessage)request;

		// Each call to populate starts a new list, so entries from an earlier request never carry
		// over.
		revocationDetails = new ArrayList<Asn1Node>();
		
		for(RevocationDetails entry : revRequest.getRevocationDetails()){
			
			Asn1Node cert = CertificateConverter.encodeCertificate(entry.getCertificate());
			
			Asn1Node crlDetails = CrlEntryEncoder.encodeCrlEntryDetails(entry.getCRLEntryDetails());
			Asn1Node revDetails = Asn1Builder.build("RevDetails", 
					                                       new Object[]{cert,
																	crlDetails});
			revocationDetails.add(revDetails);									
		}									

	}

	@Override
	void handleResponse(CMPResponseMessage response) {
		//no-op
	}

	@Override
	Asn1Node buildContent() {
		return Asn1Builder.build("RevReqContent", revocationDetails).withTag(Asn1Builder.contextTag(0x0b));
	}

	@Override
	boolean requiresProtection() {
		return true;
	}
	
	@Override
	boolean expectsResponse(){
		return true;
	}

	@Override
	int getBodyType() {
		return 0x0c;
	}
	
	

}
