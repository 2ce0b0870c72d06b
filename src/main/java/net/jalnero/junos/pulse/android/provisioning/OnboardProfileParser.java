/*
 * Parses a provisioning profile XML string into certificate maps, credentials, VPN profiles and a
 * matcher over the raw Wi-Fi section; the constructor builds them all once and the getters read
 * them back. The sections run in a fixed order because each depends on the one before it.
 * Certificates come first. Credentials then turn certificate names into aliases. VPN profiles and
 * Wi-Fi EAP configs then look up credentials by name and set VPN or WIFI bits on the matching
 * local certificate entries. A final pass links Wi-Fi client certificates to their credentials and
 * prunes the local map by those bits. Each section has its own catch, so a failure in one leaves
 * the results of the others in place.
 */
package net.jalnero.junos.pulse.android.provisioning;

import android.text.TextUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import net.jalnero.junos.pulse.android.credentials.Credential;
import net.jalnero.junos.pulse.android.enterprise.CertificateElement;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.StringUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class OnboardProfileParser
{
	/**
	 * Holds one entry per vpnProfile element that passes the credential check, in document order.
	 */
	List<VpnProfile> vpnProfiles = null;
	
	// localCertEntries maps certificate name to CertEntry for every
	// certificate that is not a root certificate.
	HashMap<String, CertEntry> localCertEntries = null;
	
	// globalCertificates maps certificate name to CertEntry for the
	// root certificates and the certificates marked as global.
	HashMap<String, CertEntry> globalCertificates = null;
	
	/**
	 * Matcher over the raw profile text, not the parsed document; no search has been run on it
	 * when the getter returns it.
	 */
	Matcher wifiMatcher = null;
	/**
	 * Keyed by the credential's name attribute; a later credential with the same name replaces an
	 * earlier one, and credentials with unresolved certificate references are left out.
	 */
	HashMap<String, Credential> credentials = null;
	
	/**
	 * All parsing happens here and nothing is thrown; after a failure the getters return whatever
	 * was reached, which may be empty maps, or null for fields never assigned.
	 */
	public OnboardProfileParser(String profileContent)
	{
		parse2(profileContent);
	}
	
	public HashMap<String, Credential> getCredentials()
	{
		return credentials;
	}
	
	public HashMap<String, CertEntry> getGlobalCertificates()
	{
		return globalCertificates;
	}
	
	public HashMap<String, CertEntry> getLocalCertificates()
	{
		return localCertEntries;
	}
	
	public List<VpnProfile> getVpnProfiles()
	{
		return vpnProfiles;
	}
	
	public Matcher getWifiMatcher()
	{
		return wifiMatcher;
	}
	
	/**
	 * Returns the DOM document, or null after logging a configuration, SAX or IO error.
	 */
	private Document parseXml(String content) {
		
		Document doc = null;
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			// External entities resolve to empty content.
			docBuilder.setEntityResolver(new EntityResolver()
			{
				@Override
				public InputSource resolveEntity(String publicId, String systemId)
				{
					return new InputSource(new StringReader(""));
				}
			});
			doc = docBuilder.parse(new InputSource(new StringReader(content)));
		} catch (ParserConfigurationException e) {
			Log.e("OnboardProfileParser", "parser configuration error: " + e.toString());
			doc = null;
		} catch (SAXException e) {
			Log.d("OnboardProfileParser", "sax error parsing policy: " + e.toString());
			doc = null;
		} catch (IOException e) {
			Log.d("OnboardProfileParser", "IO error parsing policy: " + e.toString());
			doc = null;
		}
		
		if (doc == null) {
			return null;
		}
				
		return doc;
	}
	
	/**
	 * Linear search by alias rather than by the name key; if several entries share an alias, the
	 * result is whichever one HashMap iteration reaches first.
	 */
	private CertEntry findLocalCertificateByAlias(String alias)
	{
		for (CertEntry cred : localCertEntries.values())
		{
			if (cred.alias.equals(alias))
			{
				return cred;
			}
		}
		return null;
	}
	
	/**
	 * Same search over the global map; entries here are objects distinct from those in the local
	 * map, even for certificates marked global.
	 */
	private CertEntry findGlobalCertificateByAlias(String alias)
	{
		for (CertEntry cred : globalCertificates.values())
		{
			if (cred.alias.equals(alias))
			{
				return cred;
			}
		}
		return null;
	}
	
	/**
	 * Collects the value of the first child node of every descendant element with this name, at
	 * any depth and in document order. Elements with no child nodes are skipped, so an empty
	 * element such as <alias/> adds nothing; if the first child is not a text node, its node value
	 * is taken instead.
	 */
	private Vector <String> getElementValues(Element element, String elementName)
	{
		Vector <String>values = new Vector<String>();
		NodeList nodes = element.getElementsByTagName(elementName);
		
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Element child = (Element)nodes.item(i);
			if (null != child)
			{
				Node firstChild = child.getFirstChild();
				if (null != firstChild)
				{
					values.add(firstChild.getNodeValue());
				}
			}
		}
		
		return values;
	}
	
	/**
	 * Missing and empty elements both yield the empty string, which the lookups below treat as no
	 * reference and which equals() tests can compare without null checks.
	 */
	private String getFirstValue(Element element, String elementName)
	{
		Vector <String> values = getElementValues(element, elementName);
		
		if (values.isEmpty())
		{
			return "";
		}
		
		return values.firstElement();
	}
	
	/**
	 * Runs the sections in dependency order and returns false only when an exception escapes the
	 * per-section catches.
	 */
	private boolean parse2(String content)
	{
		try
		{
			Document policyDoc = this.parseXml(content);
			
			XPath xpath = XPathFactory.newInstance().newXPath();

			// Get profile attributes
			try
			{
				// Used only for logging; a missing root element skips the log but not the later
				// sections.
				Element profileElement = (Element)xpath.evaluate("/androidProfile", policyDoc, XPathConstants.NODE);

				if (profileElement != null) {
					Log.d("OnboardProfileParser", 
							"Parsing BYOD profile. " + 
							"name: " + profileElement.getAttribute("name").toString() + 
							", uuid: " + profileElement.getAttribute("uuid").toString() +
							", version: " + profileElement.getAttribute("version").toString());
				}
			}
			catch (Exception ce)
			{
				Log.e("OnboardProfileParser", "Exception while parsing BYOD profile attributes: ", ce);
			}

			// Both maps are created before the try block so they exist even when certificate
			// parsing fails partway.
			globalCertificates = new HashMap<String, CertEntry>();
			localCertEntries = new HashMap<String, CertEntry>();
			
			try
			{
				NodeList certList = (NodeList)xpath.evaluate("/androidProfile/certificates/certificate", policyDoc, XPathConstants.NODESET);
				
				for (int i = 0; i < certList.getLength(); i++)
				{
					Element certElem = (Element)certList.item(i);
					
					// The name attribute is the map key; a missing attribute gives the
					// empty-string key, and a repeated name replaces the earlier entry.
					String name = certElem.getAttribute("name");
					String payload = this.getFirstValue(certElem, "payload");
					String alias = this.getFirstValue(certElem, "alias");
					String password = this.getFirstValue(certElem, "password");
					String type = this.getFirstValue(certElem, "type");
					String global = this.getFirstValue(certElem, "global");
					
					// Only the exact, case-sensitive text "root" makes a CA that goes solely to
					// the global map; any other type, including a missing one, makes a local
					// certificate.
					boolean isCA = type.equals("root");
					
					if (isCA)
					{
						this.globalCertificates.put(name, new CertEntry(payload, alias, password, CertificateElement.CA));
						Log.d("OnboardProfileParser", "Parsed profile global cert: " + name + " (" + alias + ")");
					}
					else
					{
						// Only the exact text "true" makes a non-root certificate global. It then
						// gets two separate CertEntry objects, so type bits set later on the local
						// copy do not reach the global copy.
						if (global.equals("true"))
						{
							this.globalCertificates.put(name, new CertEntry(payload, alias,password));
							this.localCertEntries.put(name, new CertEntry(payload, alias,password));
							Log.d("OnboardProfileParser", "Parsed profile global and local cert: " + name + " (" + alias + ")");
						}
						else
						{
							localCertEntries.put(name, new CertEntry(payload, alias,password));
							Log.d("OnboardProfileParser", "Parsed profile local cert: " + name + " (" + alias + ")");
						}	
					}
				}

			}
			catch (Exception ce)
			{
				Log.e("OnboardProfileParser", "Exception while parsing the BYOD profile certificates: ", ce);
			}
			
			credentials = new HashMap<String, Credential>();
			
			try {
				// The certificate element names a local certificate and certificateCA names a
				// global one; both are turned into aliases here.
				NodeList credList = (NodeList)xpath.evaluate("/androidProfile/credentials/credential", policyDoc, XPathConstants.NODESET);

				for (int i = 0; i < credList.getLength(); i++)
				{
					Element credElem = (Element)credList.item(i);
					Credential credential = new Credential();
					
					credential.name = credElem.getAttribute("name");
					credential.userName = this.getFirstValue(credElem, "userName");
					credential.realm = this.getFirstValue(credElem, "realm");
					credential.role = this.getFirstValue(credElem, "role");
					credential.password = this.getFirstValue(credElem, "password");
					String certName = this.getFirstValue(credElem, "certificate");
					
					if (!TextUtils.isEmpty(certName)) {
						CertEntry localCredential = localCertEntries.get(certName);
						if (localCredential == null)
						{
							Log.d("OnboardProfileParser", "Certificate name '" + certName + "' not found for credential '" + credential.name + "'.");
							// An unresolved reference drops the whole credential, so any VPN
							// profile naming it is skipped and Wi-Fi lookups for it find nothing.
							continue;
						}
						credential.certAlias = localCredential.alias;
					}
					
					String caName = this.getFirstValue(credElem, "certificateCA");
					if (!TextUtils.isEmpty(caName)) {
						CertEntry globalCredential = globalCertificates.get(caName);
						if (globalCredential == null)
						{
							Log.d("OnboardProfileParser", "Certificate name '" + caName + "' not found for credential '" + credential.name + "'.");
							continue;
						}
						credential.caAlias = globalCredential.alias;
					}
					
					credentials.put(credential.name, credential);
					Log.d("OnboardProfileParser", "Parsed BYOD profile credential: " + credential.name);
				}
			} catch (Exception ce) {
				Log.e("OnboardProfileParser", "Exception while parsing the BYOD policy credentials: ", ce);
			}
			
			// vpn profiles
			vpnProfiles = new Vector<VpnProfile>();
			try {
				NodeList vpnList = (NodeList)xpath.evaluate("/androidProfile/vpnProfiles/vpnProfile", policyDoc, XPathConstants.NODESET);
				for (int i = 0; i < vpnList.getLength(); i++)
				{
					Element vpnElem = (Element)vpnList.item(i);
					VpnProfile vpn = new VpnProfile();
					
					vpn.setUuid(vpnElem.getAttribute("uuid"));
					vpn.setName(this.getFirstValue(vpnElem, "connectionName"));
					// The fixed package name "enterprise" is the same one VpnProfileProvisioner
					// uses when looking up existing profiles.
					vpn.setThirdPartyPkgName("enterprise");
					vpn.setUrl(StringUtil.fixURL(this.getFirstValue(vpnElem, "url")));
					String credentialName  = this.getFirstValue(vpnElem, "credential");
					// A profile with no credential element is still added, with no user, realm,
					// role or certificate alias.
					if (!TextUtils.isEmpty(credentialName))
					{
						if (!credentials.containsKey(credentialName))
						{
							Log.w("OnboardProfileParser", "Unable to locate credentials '" + credentialName + "' for vpn profile '" + vpn.getName() + "'.");
							// A credential name that is set but unknown skips this profile
							// entirely rather than adding it without login data.
							continue;
						}
						Credential credential = credentials.get(credentialName);
						vpn.setUsername(credential.userName);
						vpn.setRealm(credential.realm);
						vpn.setRole(credential.role);
						vpn.setCertAlias(credential.certAlias);
						
						// Marking the client certificate for VPN keeps it in the local map during
						// the final pass.
						if (vpn.getCertAlias() != null && !TextUtils.isEmpty(vpn.getCertAlias())) {
							CertEntry ent = findLocalCertificateByAlias(vpn.getCertAlias());
							if (ent != null) {
								ent.type |= CertificateElement.VPN;
							}
						}
					}
					
					Log.d("OnboardProfileParser", "Parsed BYOD vpn profile: " + vpn.getName());
					// Add the vpn to the list.
					vpnProfiles.add(vpn);
				}
			}
			catch (Exception ce)
			{
				Log.e("OnboardProfileParser", "Exception while parsing the BYOD vpn profiles: ", ce);
			}
			
			try {
				// The Wi-Fi section is cut from the raw text with a greedy DOTALL match, from the
				// first opening tag to the last closing tag, and handed on unparsed; the XPath
				// query below only flags certificates.
				this.wifiMatcher = Pattern.compile("(<wifiNetworkConfigs.*</wifiNetworkConfigs>)", Pattern.DOTALL).matcher(content);
				
				NodeList wifiPolicyList = (NodeList)xpath.evaluate("/androidProfile/wifiNetworkConfigs/wifiNetworkConfig/security/eapConfig", policyDoc, XPathConstants.NODESET);
				for (int i = 0; i < wifiPolicyList.getLength(); i++) {
					Element wifiPolicyElem = (Element)wifiPolicyList.item(i);
					// A missing eapCredentials element gives the empty name, which matches only a
					// credential whose own name attribute was missing.
					String eapCredentialsName = this.getFirstValue(wifiPolicyElem, "eapCredentials");
					
					// Lookup credentials
					Credential credential = credentials.get(eapCredentialsName);
					
					// Credentials that no EAP config references get neither a CA entry here nor a
					// WIFI mark on their client certificate.
					if (credential != null) {
					
						if (!TextUtils.isEmpty(credential.certAlias)) {
							// Mark client cert as wifi
							CertEntry ent = findLocalCertificateByAlias(credential.certAlias);
							if (ent != null) {
								ent.type |= CertificateElement.WIFI;
							}
						}
						if (!TextUtils.isEmpty(credential.caAlias)) {
							// Attach the CA cert to the credential
							CertEntry ent = findGlobalCertificateByAlias(credential.caAlias);
							if (ent != null) {
								credential.caCertEntry = ent;
							}
						}

					}
					
				}
				Log.d("OnboardProfileParser", "Parsed BYOD wifi profiles.");

			} catch (Exception ce) {
				Log.e("OnboardProfileParser", "Exception while parsing the BYOD wifi policy", ce);
			}
			
	
			// Link wifi client certs to their credentials, then drop local certs
			// that are used only for wifi or not used at all.
			Iterator <Map.Entry<String, CertEntry>> iter = localCertEntries.entrySet().iterator();
			// Iterator.remove is used because removing through the map itself during this loop
			// would throw ConcurrentModificationException.
			while (iter.hasNext()) {
				Map.Entry<String, CertEntry> entry = iter.next();
				boolean deleted = false;
				// Every credential whose certAlias equals this entry's alias gets the entry,
				// including credentials that VPN profiles also use.
				if ((entry.getValue().type & CertificateElement.WIFI) != 0) {
					for (Credential credential : credentials.values()) {
						if (!TextUtils.isEmpty(credential.certAlias)) {
							if (credential.certAlias.equals(entry.getValue().alias)) {
								credential.certEntry = entry.getValue();
							}
						}
					}
					// This is an exact comparison. An entry marked WIFI|VPN fails it and stays. An
					// entry marked only WIFI is removed from the map but stays reachable through
					// credential.certEntry.
					if (entry.getValue().type == CertificateElement.WIFI) {
						iter.remove();
						deleted = true;
					}
				}
				
				if (!deleted) {
					// Entries whose type is still zero were matched by no VPN profile or Wi-Fi
					// config and are removed; entries with any other bits, such as VPN only,
					// remain.
					if (entry.getValue().type == 0) {
						iter.remove();
					}
				}
			}
			
			return true;
		}
		catch (Exception ex)
		{
			Log.e("OnboardProfileParser", "Unable to process the BYOD profile: ", ex);
			return false;
		}		
	}
	
}
