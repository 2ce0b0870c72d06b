/*
 * Parses a server-supplied XML Wi-Fi policy into Android Wi-Fi configurations, one per network.
 * parseXml turns the string into a DOM Document. parseNetworks then walks each wifiNetworkConfig
 * element and hands it to parseNetwork for the basic fields, and to parseSecurity for auth
 * algorithms, key management, ciphers, protocols, 802.1X, WEP and pre-shared keys. EAP identities,
 * passwords and certificates come from a caller-supplied credential map, keyed by the id text of
 * the eapCredentials element. Parsed entries go into the shared networks map, and every returned
 * policy holds that same map, so repeated calls on one instance merge with earlier results.
 */
package net.jalnero.junos.pulse.android.mdm.wifi;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import net.jalnero.junos.pulse.android.credentials.Credential;
import net.jalnero.junos.pulse.android.util.CertUtil;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.WifiUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Turns a server-supplied XML Wi-Fi policy into NetworkConfig objects and a WifiPolicy.
 * Parsed entries accumulate in the public networks map across calls on the same instance.
 */
public class WifiPolicyParser{

    /**
     * Keyed by each network's name attribute. Nothing in this class ever removes entries, and each
     * WifiPolicy returned by parseNetworks points at this same map object.
     */
    public HashMap<String, NetworkConfig> networks = new HashMap<String, NetworkConfig>();
    /**
     * Created once in the constructor and reused by every XPath evaluation in parseNetworks,
     * parseNetwork and parseSecurity.
     */
    XPath xpath;

    public WifiPolicyParser(){
        XPathFactory factory = XPathFactory.newInstance();
        xpath = factory.newXPath();
    }

    /**
     * Searches every descendant named tag at any depth, not just direct children, and returns
     * results in document order. Only the first child node's value is taken, so an empty element
     * such as <ssid/> has no child and is skipped rather than yielding an empty string.
     */
    private Vector<String> getElementValues(Element root, String tag){
        Vector<String> results = new Vector<String>();
        NodeList nl = root.getElementsByTagName(tag);
        for (int i = 0; i < nl.getLength(); i++){
            Element e = (Element)nl.item(i);
            if (e != null){
                Node n = e.getFirstChild();
                if (n != null)
                    results.add(n.getNodeValue());
            }
        }
        return results;
    }
  
    /**
     * Returns null instead of throwing when the builder cannot be created or the XML is malformed
     * or unreadable, and the cause is only logged. Callers must check for null before passing the
     * result to parseNetworks.
     */
    public Document parseXml(String xml){
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // keep DTDs and external entities out of the server supplied XML
        try{
            // This feature name is specific to Xerces-based parsers. A parser that does not know
            // it throws ParserConfigurationException, which is logged here, and parsing then
            // continues without the doctype ban.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        }catch(ParserConfigurationException e){
            Log.d("WifiPolicyParser", "doctype restriction not supported: " + e.toString());
        }
        // Entity references are left as reference nodes rather than replaced with their text.
        dbf.setExpandEntityReferences(false);
        Document doc = null;
        Log.i("WifiPolicyParser", "parsing server xml config");
        try{
            DocumentBuilder db = dbf.newDocumentBuilder();
            doc = db.parse(new InputSource(new StringReader(xml)));
        }catch(ParserConfigurationException e){
            Log.e("WifiPolicyParser", "parser configuration error: " + e.toString());
        }catch(SAXException e){
            Log.d("WifiPolicyParser", "sax error parsing policy: " + e.toString()); 
        }catch(IOException e){
            Log.d("WifiPolicyParser", "IO error parsing policy: " + e.toString()); 
        }
        if (doc == null)
            return null;       
        return doc;      
    }

    /**
     * Decodes the credential's Base64 certData as a PKCS#12 store, opens it with
     * certEntry.password, and installs the key and certificate of the first alias as the client
     * key entry. Returns null when decoding fails or the certificate or key is missing. If a
     * keystore exception happens after the alias has been read, that alias is still returned.
     */
    private String installClientCertificate(WifiEnterpriseConfig enterpriseConfig, Credential eapCredential){

        Log.d("Set certificate in WifiConfiguration");

        String alias = null;
        InputStream ins = null;
        try {
            // certData is Base64 text. Invalid Base64 throws IllegalArgumentException, which ends
            // the method with null before any keystore work.
            byte[] bytes = android.util.Base64.decode(eapCredential.certEntry.certData.getBytes(), Base64.DEFAULT);
            ins = new ByteArrayInputStream(bytes);
        } catch (IllegalArgumentException e) {
            Log.e("IllegalArgumentException in decoding Base64 certificate string: " + e.getMessage());
            return null;
        }

        // Need Certificate passwors
        char[] keyPassword = eapCredential.certEntry.password.toCharArray();

        try{
            KeyStore keyStore = null;
            keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(ins, keyPassword);

            Enumeration<String> aliases = keyStore.aliases();
            // Only the first alias is used, so a PKCS#12 holding several entries contributes just
            // its first one.
            alias = aliases.nextElement();

            X509Certificate cert = (X509Certificate)keyStore.getCertificate(alias);
            // The same password that unlocked the store is used to recover the private key.
            PrivateKey pk = (PrivateKey)keyStore.getKey(alias, keyPassword);

            if(null==cert){
                Log.e("Wifi 802.1x, Couldn't get certificate from p12");
                return null;
            }

            if(null==pk){
                Log.e("Wifi 802.1x, Couldn't get PrivateKey from p12");
                return null;
            }
            // When enterpriseConfig is null, the certificate and key are still extracted and
            // checked, and the alias is still returned, but nothing is installed.
            if (enterpriseConfig != null)
                enterpriseConfig.setClientKeyEntry(pk, cert);

        }
        catch (UnrecoverableKeyException e) {
            Log.e("UnrecoverableKeyException : " + e.getMessage());
        }
        catch (NoSuchAlgorithmException e) {
            Log.e("NoSuchAlgorithmException : " + e.getMessage());
        }
        catch (CertificateException e) {
            Log.e("CertificateException : " + e.getMessage());
        }
        catch (KeyStoreException e) {
            Log.e("KeyStoreException : " + e.getMessage());
        }
        catch (IOException e) {
            Log.e("IOException : " + e.getMessage());
        }
        finally{
            // Runs on every path after the stream was created, including the early null returns
            // inside the try.
            try {
                if (ins != null)
                    ins.close(); 
            } catch (IOException e) {
                Log.d("IOException: " + e);
            }
        }
        return alias;
    }

    /**
     * Collects every supported network from doc into the shared networks map and returns a policy
     * whose mNetworkConfigs is that map. An XPath failure is logged and yields a policy with
     * whatever the map already held.
     */
    public WifiPolicy parseNetworks(Document doc, HashMap<String, Credential> credentials){
        WifiPolicy policy = new WifiPolicy();
        try{
            // parseNetwork reads EAP credentials from the credential map by id.
            // The root element must be wifiNetworkConfigs. The double slash matches
            // wifiNetworkConfig elements at any depth below it.
            NodeList nodes = (NodeList)xpath.evaluate("/wifiNetworkConfigs//wifiNetworkConfig", doc, XPathConstants.NODESET);
            // Each element is parsed in full before the unsupported check, so parseSecurity side
            // effects such as installing a client key still happen for networks that are later
            // dropped.
            for (int i = 0; i < nodes.getLength(); i++){
                Element e = (Element)nodes.item(i);
                NetworkConfig entry = parseNetwork(e, credentials);
  			 
                // Only entries not marked unsupported are kept. A later network with the same name
                // replaces an earlier one in the map.
                if(! entry.config.isUnsupported()){
                    networks.put(entry.getName(), entry);
                }else{
                    Log.d("WifiPolicyParser", "Network config is unsupported and will not be applied");
                }
            }
        }catch(XPathExpressionException e){
            Log.e("WifiPolicyParser", "xpath error parsing wifiNetworkConfigs block: " + e.toString());
        }
        // Assigns the map itself, not a snapshot, so later parseNetworks calls also change the map
        // seen through earlier policies.
        policy.mNetworkConfigs = networks;
        return policy;
    }

    /**
     * Builds one NetworkConfig from a wifiNetworkConfig element. The name comes from the name
     * attribute, which DOM returns as an empty string when absent. Security fields are filled in
     * only when a security child element exists.
     */
    private NetworkConfig parseNetwork(Element el, HashMap<String, Credential> credentials){
        NetworkConfig entry = new NetworkConfig();
        entry.config = new WifiConfigurationEx();
        entry.name = el.getAttribute("name");

        String ssid = getElementValue(el, "ssid");
        // A missing ssid element gives a null value to WifiUtil.addQuotes. BSSID is stored as
        // given and is null when the element is absent.
        entry.config.SSID = WifiUtil.addQuotes(ssid);
        entry.config.BSSID = getElementValue(el, "bssid");
        // The priority element, or 1 when it is missing or not an integer, is stored through
        // setPriority.
        entry.config.setPriority(getIntValue(el, "priority", 1));

        // Uses getBooleanValue's rules, so "TRUE", "1" or "5" mark the network hidden, "0" does
        // not, and a missing or unparseable value leaves it false.
        entry.config.hiddenSSID = getBooleanValue(el, "hiddenNetwork", false);
        // getTextContent concatenates the text of all descendants. Any change to a value such as
        // the SSID or PSK changes this hash, while a change only to attributes such as name leaves
        // it the same.
        entry.hashCode = el.getTextContent().hashCode();

        try{
            // The relative path "security" selects direct children only. With XPathConstants.NODE
            // the first matching child in document order is used, and null means no security
            // block.
            Element authNode = (Element)xpath.evaluate("security", el, XPathConstants.NODE);
            if (authNode != null)
                parseSecurity(entry, authNode, credentials);
        }catch(XPathExpressionException auth_e){
            Log.e("WifiPolicyParser", "invalid authentication block under wifi config: " + entry.config.SSID + " " + auth_e.toString());
        }
        return entry;
    }

    /**
     * Each setting group has its own try block, so an XPath error in one group is logged and the
     * remaining groups are still parsed. All value comparisons are exact and case-sensitive
     * without trimming, so "ccmp" or " CCMP" count as unknown and are only logged.
     */
    private void parseSecurity(NetworkConfig entry, Element security, HashMap<String, Credential> credentials){
        try{
            NodeList nodes;
            String textContent;
            // Matches authAlgorithm elements at any depth below a direct authAlgorithms child.
            // Unlike the groups below, there is no default here, so an empty list leaves
            // allowedAuthAlgorithms empty.
            nodes = (NodeList)xpath.evaluate("authAlgorithms//authAlgorithm", security, XPathConstants.NODESET);
            for (int i = 0; i < nodes.getLength(); i++){
                textContent = (String)nodes.item(i).getTextContent();
                if (textContent.equals("LEAP"))
                    entry.config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.LEAP);
                else if (textContent.equals("OPEN"))
                    entry.config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                else if (textContent.equals("SHARED")){
                    // SHARED also enables OPEN, so a policy listing only SHARED still allows open
                    // authentication.
                    entry.config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                    entry.config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                }else
                    Log.w("WifiPolicyParser", "encountered unknown auth algorithm: " + textContent);
            }
        }catch(XPathExpressionException e){
            Log.e("WifiPolicyParser", "error parsing allowed auth algorithms: " + e.toString());
        }

        try{
            NodeList nodes;
            String textContent;
            nodes = (NodeList)xpath.evaluate("keyManagements//keyManagement", security, XPathConstants.NODESET);
            for (int i = 0; i < nodes.getLength(); i++){
                textContent = (String)nodes.item(i).getTextContent();
                if (textContent.equals("NONE"))
                    entry.config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                else if (textContent.equals("WPA_PSK"))
                    entry.config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                else if (textContent.equals("WPA_EAP"))
                    entry.config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
                else if (textContent.equals("IEEE8021X"))
                    entry.config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
                else
                    Log.w("WifiPolicyParser", "encountered unknown key management: " + textContent);
            }

            // Applies when no keyManagement was listed or every listed value was unknown. The
            // default omits IEEE8021X, so the 802.1X block further down is skipped for such
            // networks.
            if (entry.config.allowedKeyManagement.isEmpty()){
                entry.config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
                entry.config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            }
        }catch(XPathExpressionException e){
            Log.e("WifiPolicyParser", "error parsing allowed key mgmt protocols: " + e.toString());
        }

        try{
            NodeList nodes;
            String textContent;
            nodes = (NodeList)xpath.evaluate("groupCiphers//groupCipher", security, XPathConstants.NODESET);
            for (int i = 0; i < nodes.getLength(); i++){
                textContent = (String)nodes.item(i).getTextContent();
                if (textContent.equals("CCMP"))
                    entry.config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                else if (textContent.equals("TKIP"))
                    entry.config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                else if (textContent.equals("WEP104"))
                    entry.config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                else if (textContent.equals("WEP40"))
                    entry.config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                else
                    Log.w("WifiPolicyParser", "encountered unknown group cipher: " + textContent);
            }

            //if the group ciphers element is left blank, all ciphers are allowed
            if (entry.config.allowedGroupCiphers.isEmpty()){
                // Same fallback rule as key management: for example, a list holding only "GCMP"
                // logs a warning and then allows all four ciphers.
                entry.config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                entry.config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                entry.config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                entry.config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            }
        }catch(XPathExpressionException e){
            Log.e("WifiPolicyParser", "error parsing allowed group ciphers: " + e.toString());
        }

        try{
            NodeList nodes;
            String textContent;
            nodes = (NodeList)xpath.evaluate("pairwiseCiphers//pairwiseCipher", security, XPathConstants.NODESET);
            for (int i = 0; i < nodes.getLength(); i++){
                textContent = (String)nodes.item(i).getTextContent();
                // An empty pairwiseCipher element yields "" from getTextContent, which is logged
                // at debug level and otherwise ignored. It therefore counts toward the CCMP plus
                // TKIP default below.
                if (textContent.equals("NONE"))
                    entry.config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.NONE);
                else if (textContent.equals("TKIP"))
                    entry.config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                else if (textContent.equals("CCMP"))
                    entry.config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                else if(textContent.equals(""))
                    Log.d("WifiPolicyParser", "encountered empty pairwise cipher");
                else 
                    Log.w("WifiPolicyParser", "encountered unknown pairwise cipher: " + textContent);
            }

            // apply default values
            if (entry.config.allowedPairwiseCiphers.isEmpty()){
                // Applies when nothing valid was listed, such as a list holding only empty
                // elements.
                entry.config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                entry.config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            }

        }catch(XPathExpressionException e){
            Log.e("WifiPolicyParser", "error parsing allowed pairwise ciphers: " + e.toString());
        }

        try{
            NodeList nodes;
            String textContent;
            nodes = (NodeList)xpath.evaluate("securityProtocols//securityProtocol", security, XPathConstants.NODESET);
            for (int i = 0; i < nodes.getLength(); i++){
                textContent = (String)nodes.item(i).getTextContent();
                if (textContent.equals("WPA"))
                    entry.config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                else if (textContent.equals("RSN"))
                    entry.config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                else
                    Log.w("WifiPolicyParser", "encountered unknown protocol: " + textContent);
            }

            // Missing or entirely unknown protocols fall back to allowing both WPA and RSN.
            if (entry.config.allowedProtocols.isEmpty()){
                entry.config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                entry.config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            }
        }catch(XPathExpressionException e){
            Log.e("WifiPolicyParser", "error parsing allowed protocols: " + e.toString());
        }

        //parse 802.1X settings
        if (entry.config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)){
            // Reached only when IEEE8021X was listed explicitly; a network listing only WPA_EAP
            // skips all of this. These lookups search the whole security subtree, and each takes
            // the first match.
            String eapMethod = getElementValue(security, "eapMethod");
            String eapPhase2 = getElementValue(security, "eapPhase2");
            String eapAnonIdentity = getElementValue(security, "eapAnonymousIdentity");
            Log.d("802.1x settings: eapMethod = " + eapMethod + ", eapPhase2 = " + eapPhase2 + ", eapAnonIdentity = " + eapAnonIdentity);

            // WifiEnterpriseConfig setters are only called from API 18 on. On older versions the
            // EAP method, phase 2 and anonymous identity are read but only logged, and the
            // credential block below does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) { 
                if (!TextUtils.isEmpty(eapMethod)) {
                    // Values other than PEAP, TLS and TTLS leave the enterprise config's EAP
                    // method unchanged.
                    if (eapMethod.equals("PEAP"))
                        entry.config.enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);
                    else if (eapMethod.equals("TLS"))
                        entry.config.enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.TLS);
                    else if (eapMethod.equals("TTLS"))
                        entry.config.enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.TTLS);

                } 
                if (!TextUtils.isEmpty(eapPhase2)) {
                    // Values must carry the "auth=" prefix, for example "auth=MSCHAPV2". An empty
                    // or missing value sets phase 2 to NONE, while an unrecognized non-empty value
                    // leaves it unchanged.
                    if (eapPhase2.equals("auth=MSCHAP"))
                        entry.config.enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAP);
                    else if (eapPhase2.equals("auth=MSCHAPV2"))
                        entry.config.enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAPV2);
                    else if (eapPhase2.equals("auth=PAP"))
                        entry.config.enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.PAP);

                } else
                    entry.config.enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.NONE);

                // Called even when the element is missing, in which case the anonymous identity is
                // set to null.
                entry.config.enterpriseConfig.setAnonymousIdentity(eapAnonIdentity); 
            }

            String eapCredentialId = getElementValue(security, "eapCredentials");
            // Null when the eapCredentials element is missing or empty.
            if (eapCredentialId == null)
                Log.w("WifiPolicyParser", "unable to locate eap credentials for network: " + entry.getName());
            else{
                // An id absent from the map is skipped without logging, leaving identity, password
                // and certificates unset. The credentials map itself must be non-null on this
                // path.
                Credential newCred = credentials.get(eapCredentialId);
                if (newCred != null) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        entry.config.enterpriseConfig.setIdentity(newCred.userName);
                        entry.config.enterpriseConfig.setPassword(newCred.password);

                        // The client certificate is installed only when the credential carries a
                        // certEntry, and its returned alias is not used here. The CA certificate
                        // is attempted independently and may succeed without a client certificate.
                        if (newCred.certEntry != null)
                            installClientCertificate(entry.config.enterpriseConfig, newCred);
                        if (setCaCertificate(entry.config.enterpriseConfig, newCred)) {
                            Log.d("Wificonfiguration: Configured CA certificate");
                        }
                    }
                }
            }
        }

        //parse WEP keys if necessary
        NodeList wepKeys = security.getElementsByTagName("wepConfig");
        // Every wepConfig element anywhere under security is applied in document order, so a later
        // one overwrites key slots and the default index set by an earlier one.
        if(wepKeys != null && wepKeys.getLength() > 0){
            for(int i = 0; i < wepKeys.getLength(); i++){
                Element eap = (Element)wepKeys.item(i);
                parseWepKeys(entry.config, eap);
            }
        }

        // Applied whenever the element exists, regardless of which key management values were
        // parsed. Unlike WEP keys, the PSK goes through WifiUtil.addQuotes.
        String psk = getElementValue(security, "wpaPresharedKey");
        if (psk != null)
            entry.config.setPreSharedKey(WifiUtil.addQuotes(psk));
    }

    /**
     * The XML numbers keys from 1 while the setters number them from 0: wepKey1 goes to slot 0 and
     * wepKey4 to slot 3. Missing keys leave their slots untouched, and present keys are passed on
     * without trimming or quoting.
     */
    private void parseWepKeys(WifiConfigurationEx config, Element keys){

        String key = getElementValue(keys, "wepKey1");
        if(key != null)
            config.setWepKey0(key);

        key = getElementValue(keys, "wepKey2");
        if (key != null)
            config.setWepKey1(key);

        key = getElementValue(keys, "wepKey3");
        if(key != null)
            config.setWepKey2(key);

        key = getElementValue(keys, "wepKey4");
        if(key != null)
            config.setWepKey3(key);

        // A non-numeric default index is logged and the current index is kept.
        key = getElementValue(keys, "wepKeyDefaultIndex");
        if(key != null){
            try{
                // The value is trimmed first, so " 2 " selects index 2. The range is not checked
                // here.
                config.wepTxKeyIndex = Integer.parseInt(key.trim());
            }catch(NumberFormatException e){
                Log.w("WifiPolicyParser", "invalid wep default key index: " + e.toString());
            }
        }
            
    }

    /**
     * returns a single value from the vector of values corresponding to the given tag
     */
    private String getElementValue(Element root, String tag){

        // Takes the first match in document order. Because the search covers all descendants, a
        // matching tag nested deeper can be returned ahead of none at all.
        Vector<String> results = getElementValues(root, tag);
        if (results.isEmpty())
            return null;        
        else
            return results.firstElement();
    
    }

    /**
     * Returns def when the element is missing or its text is not a plain integer. No trimming is
     * done, so "10" gives 10 while " 10" or "ten" give def.
     */
    private int getIntValue(Element root, String tag, int def){

        String textValue = getElementValue(root, tag);
        int value = def;
        if (textValue != null){
            try{
                value = Integer.parseInt(textValue);
            }catch(Exception e){
                Log.d("WifiPolicyParser", "exception caught parsing int: " + e.toString());
            }
        }
        return value;
    }

    //accepts 'true' or 'false' in any letter case, or an integer where a value > 0 means true;
    //anything else yields the given default.
    private boolean getBooleanValue(Element root, String tag, boolean def){

        String textValue = getElementValue(root, tag);
        boolean value = def;
        if (textValue != null){
            // Trimming lets " TRUE " count as true; after that, "0" or "-3" give false, "2" gives
            // true, and "yes" gives def.
            textValue = textValue.trim();
            if (textValue.equalsIgnoreCase("false"))
                return false;
            if (textValue.equalsIgnoreCase("true"))
                return true;

            try{
                int nVal = Integer.parseInt(textValue);
                value = (nVal > 0) ? true : false;
            }catch(Exception e){
                Log.d("WifiPolicyParser", "exception caught parsing boolean: " + e.toString());
            }

        }
        return value;
    }
  
    /**
     * Sets the credential's CA certificate on enterpriseConfig and returns true only when it was
     * decoded and accepted. It returns false when caCertEntry is null, its certData is empty,
     * decoding fails, or the platform rejects the certificate.
     */
    private boolean setCaCertificate(WifiEnterpriseConfig enterpriseConfig, Credential eapCredential) {
        Log.d("setEapCaCertificate");
        boolean configSet = false;
        X509Certificate caCert = null;

        if(eapCredential.caCertEntry != null) {
            String caCertValue = eapCredential.caCertEntry.certData;
            if (TextUtils.isEmpty(caCertValue)) {
                Log.d("CA cert is not part of this enterprise config");
                return configSet;
            }

            try {
                // A decode error leaves caCert null, and the method then returns false.
                caCert = CertUtil.getX509CertFromByteArray(android.util.Base64.decode(caCertValue, Base64.DEFAULT));
            } catch (IllegalArgumentException e) {
                Log.e("IllegalArgumentException in decoding Base64 certificate string: " + e.getMessage());
            }
            if (caCert == null) {
                Log.e("setEapCaCertificate: Could not retrieve CA X509 certificate");
                return configSet;
            }
        } else {
            Log.d("CA cert element is null");
            return configSet; 
        }

        Log.d("Setting CA cert in the Wifi configuration");
        try {
            // WifiEnterpriseConfig.setCaCertificate throws IllegalArgumentException for a
            // certificate that is not a CA. In that case configSet stays false.
            enterpriseConfig.setCaCertificate(caCert);
            configSet = true;
        } catch (IllegalArgumentException e) {
            Log.e("Wificonfiguration: Not a CA certificate");
        }
        return configSet;
    }

}
