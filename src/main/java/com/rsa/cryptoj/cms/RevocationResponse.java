/*
 * Parses a CMP revocation response from its decoded tree, where element 1 holds the content. The
 * content's first child is the list of status infos, the second holds the optional revoked
 * certificate IDs, and the third holds the optional CRLs. All parsing happens in the constructor,
 * and the getters only return the stored results.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.GeneralName;
import com.rsa.jsafe.cert.cmp.CMPInvalidResponseException;
import com.rsa.jsafe.cert.cmp.CMPMessage;
import com.rsa.jsafe.cert.cmp.RevocationResponseMessage;
import com.rsa.jsafe.cert.cmp.StatusInfo;

import java.math.BigInteger;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Representation of the CMP RevocationResponse.
 */
public class RevocationResponse extends AbstractCmpResponse implements com.rsa.jsafe.cert.cmp.RevocationResponseMessage{

		
	private final List<StatusInfo> statusInfos;
	private List<RevocationResponseMessage.CertID> revokedCerts;
	private List<X509CRL> crls;
	
	/**
	 * Constructs a new RevocationResponse and parses the provided data.
	 */
	public RevocationResponse(final ProviderConfig c, Asn1Node detached, byte[] encoded){
		super(c, detached, encoded);
		
		Asn1Node content = detached.get(1);
		
		Asn1Node status = content.get(0);
		
		List<StatusInfo> infos = new ArrayList<StatusInfo>();
		
		for(int i=0; i < status.size(); i++){
			infos.add(CertificateConverter.decodeStatusInfo(status.get(i)));
		}
		
		// Only the status list is wrapped unmodifiable; the revoked IDs and CRL lists are handed
		// out as the same mutable lists.
		statusInfos = Collections.unmodifiableList(infos);
		
		//revIds
		Asn1Node ids = content.get(1);
		
		// When the IDs are absent, revokedCerts stays null, so getRevokedCerts returns null rather
		// than an empty list.
		if(ids != null){
			revokedCerts = new ArrayList<RevocationResponseMessage.CertID>();
			
			for(int i=0; i < ids.size(); i++){
				Asn1Node id = ids.get(i);
				
				//First element is name
				GeneralName name = new GeneralName(Asn1Builder.encode(id.get(0)));
				
				//Second element is a serial number
				BigInteger serial = ((Asn1Integer)id.get(1)).toBigInteger();
				
				// The serial is read as a signed INTEGER, so a leading zero byte does not change
				// its value.
				revokedCerts.add(new RevokedCertId(name, serial));
			}
			
		}
					
		//CRL
		Asn1Node crlNode = content.get(2);
		
		// As with the IDs, a missing CRL element leaves crls null for getCRLs.
		if(crlNode != null){
			crls = new ArrayList<X509CRL>();
			
			for(int i=0; i < crlNode.size(); i++){
				// Each CRL node is re-encoded and parsed through the configured provider. The
				// first CRL that fails to parse aborts the whole response with
				// CMPInvalidResponseException, and the original CRLException is not attached.
				Asn1Constructed crl = (Asn1Constructed)crlNode.get(i);
				
				try{
					crls.add(CrlParser.parseCrl(super.providerConfig, ArrayServices.allServices, crl.getEncoded()));
				}
				catch(CRLException ex){
					throw new CMPInvalidResponseException("Invalid CRL received in response.");
				}
				
			}
			
		}
	}
	
	@Override
	public List<X509CRL> getCRLs() {
		return crls;
	}

	@Override
	public CMPMessage.Type getMessageType() {
		return CMPMessage.Type.REVOCATION_RESPONSE;
	}

	@Override
	public List<com.rsa.jsafe.cert.cmp.RevocationResponseMessage.CertID> getRevokedCerts() {
		return revokedCerts;
	}

	@Override
	public List<StatusInfo> getStatusInfos() {
		return statusInfos;
	}
}
