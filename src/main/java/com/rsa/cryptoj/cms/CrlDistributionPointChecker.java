/*
 * Checks a certificate's revocation status by going through the entries of its CRL distribution
 * points extension, getting a CRL for each entry and passing it to the inherited CRL check.
 * checkResponse loops over the entries and calls checkCertificateRevocation for each. That method
 * builds an issuer selector, from cRLIssuer or from the certificate's issuer, and asks getCrls for
 * matching CRLs. getCrls collects an HTTP URI from the entry plus an optional alternate point,
 * tries the cache before fetching over the network, and stops at the first matching CRL. Fetched
 * CRLs go into the shared cache keyed by the URI's ISO-8859-1 bytes, and a CRL whose nextUpdate is
 * before the validation date is discarded.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.GeneralName;
import com.rsa.jsafe.provider.CRLDPParameters;
import com.rsa.jsafe.provider.CacheInterface;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.security.PublicKey;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * Checks CRLDistributionPoints of a certificate to check status of certificate.
 */
public class CrlDistributionPointChecker extends RevocationChecker2 {

  /**
   * Both getCachedCrl and cacheCrl encode the URI with this charset, so a stored key and a
   * looked-up key for the same URI are the same bytes.
   */
  private static final String CHARSET_NAME = "ISO-8859-1";
  private static final DebugLog LOG = new DebugLog();
  
  /**
   * Comes from the CRLDPParameters and may be null, in which case cache reads and writes are
   * skipped.
   */
  private final CacheInterface cache;
  
  /**
   * Creates a CrlDistributionPointChecker instance.
   * @param context the Module context
   * @param modes the fips mode
   * @param pkixParams the PKIXParameters
   * @param revocationParams the CRLDPParameters
   * @param certPath the CertPath
   * @param currentCrl the current CRL
   */
  CrlDistributionPointChecker(FipsContextState context, List<ProviderMode> modes, 
      PKIXParameters pkixParams, CRLDPParameters revocationParams, 
      CertPath certPath, X509CRL currentCrl) {
    super(context, modes, pkixParams, revocationParams, certPath, currentCrl);
    cache = revocationParams.getCache();
  }
  
  
  /**
   * Scans the elements of the distributionPoint field and returns the first GeneralName whose
   * choice is a URI. Any later URIs are ignored, and null is returned when the field is absent or
   * holds no URI.
   */
  private CharacterStringValue findUriName(Asn1Node crldp) {
    Asn1Node dp = crldp.getField("distributionPoint");
    int n = dp == null ? 0 : dp.size();
    for (int i = 0; i < n; i++) {
      Asn1Node name = dp.getElement(i);
      int t = name.getType().getNumber();
      int type = com.rsa.cryptoj.cms.GeneralNameTags.toChoiceIndex(t);
      if (type == GeneralName.Type.UNIFORM_RESOURCE_ID.ordinal()) {
        return (CharacterStringValue) name;
      }
    }
    return null;
  }
  
  private X509CRL fetchCrl(URI uri, CRLDPParameters revocationParams, Date validationDate) {
    // A null result means nothing was fetched, and the method then returns null so the next URI is
    // tried.
    byte[] crlBytes = UrlFetcher.fetch(uri, revocationParams.getProxyURI());
    X509CrlImpl crl = null;
    if (crlBytes != null) {
      try {
        crl = CrlParser.parse(context, certStores, ByteBuffer.wrap(crlBytes));
        // Caching happens before the nextUpdate check, so a CRL rejected below as stale for
        // validationDate is still stored.
        cacheCrl(crl, uri, crlBytes);
        Date nextUpdate = crl.getNextUpdate();
        // A CRL with no nextUpdate is always kept; otherwise it is dropped when the validation
        // date lies after nextUpdate.
        if (nextUpdate != null && validationDate.after(nextUpdate)) {
          // ignore the response
          crl = null;
        }
      } catch (CRLException e) {
        if (DebugLog.isDebugEnabled()) {
          LOG.log("Exception when creating CRL: " + e.getMessage() + " - ignored.");
        }
      } catch (Asn1Exception e) {
        if (DebugLog.isDebugEnabled()) {
          LOG.log("Exception when creating CRL: " + e.getMessage() + " - ignored.");
        }
      }
    }
    return crl;
  }

  /**
   * Parse errors from a cached entry give null, so getCrls falls back to fetching the same URI
   * over the network.
   */
  private X509CRL getCachedCrl(URI uri, Date validationDate) {
    X509CRL out = null;
    if (cache != null) {
      byte[] key;
      try {
        key = uri.toString().getBytes(CHARSET_NAME);
        byte[] crlBytes = cache.getItem(key);
        if (crlBytes != null) {
          try {
            out = CrlParser.parse(context, certStores, ByteBuffer.wrap(crlBytes));
            
            try {
              Date nextUpdate = out.getNextUpdate();
              if (nextUpdate != null && validationDate.after(nextUpdate)) {
                // ignore the response
                out = null;
              }
            } catch (Exception ignore) {
              // do nothing
            }
          } catch (Exception e) {
            out = null;
          }
        }
      } catch (UnsupportedEncodingException impossible) {
        // ISO-8859-1 is a charset every Java platform must support, so this branch cannot be
        // reached.
        throw new Error(impossible);
      }
    }
    return out;
  }
  
  private Set<X509CRL> getCrls(Asn1Node crldp, X509CRLSelector selector, Date validationDate) {
    CRLDPParameters revocationParams = (CRLDPParameters) this.revocationParameters;
    CharacterStringValue uriName = findUriName(crldp);
    List<URI> uris = new ArrayList<URI>();
    try {
      URI u = uriName == null ? null : new URI(uriName.toString());
      if (u != null && "HTTP".equalsIgnoreCase(u.getScheme())) {
        uris.add(u);
      } else if (u != null) {
        if (DebugLog.isDebugEnabled()) {
          LOG.log("URI contains unsupported scheme: " + u.getScheme() + " - ignored.");
        }
      }
    } catch (URISyntaxException e) {
      if (DebugLog.isDebugEnabled()) {
        LOG.log("Exception when creating URI: " + uriName.toString() + " - ignored.");
      }
    }
    // The alternate point replaces the certificate's URI when override is set, and is otherwise
    // tried after it. Example: certificate URI A and alternate B give [A, B], or [B] with
    // override.
    if (revocationParams.getAlternateDP() != null) {
      if (revocationParams.doOverride() && !uris.isEmpty()) {
        uris.remove(0);
      }
      uris.add(revocationParams.getAlternateDP());
    }
    Set<X509CRL> out = new HashSet<X509CRL>();
    for (URI uri : uris) {
      X509CRL crl = getCachedCrl(uri, validationDate);
      if (crl == null) {
        crl = fetchCrl(uri, revocationParams, validationDate);
      } else if (DebugLog.isDebugEnabled()) {
        LOG.log("Loading CRL from cache: " + uri.toString());
      }
      
      // The loop breaks at the first CRL that passes the selector, so the returned set holds at
      // most one CRL.
      if (crl != null && (selector == null || selector.match(crl))) {
        out.add(crl);
        break;
      }
    }
    return out;
  }
  
  private void cacheCrl(X509CRL crl, URI uri, byte[] crlBytes) {
    if (cache == null) {
      return;
    }
    if (DebugLog.isDebugEnabled()) {
      LOG.log("Adding CRL response to cache.");
    }
    Date nextUpdate = crl.getNextUpdate();
    // Example: a nextUpdate one hour after now gives a time to live of 3,600,000 ms. A missing
    // nextUpdate gives Long.MAX_VALUE minus the current time.
    long nextUpdateInMs = 
        nextUpdate == null ? Long.MAX_VALUE : nextUpdate.getTime();
    long timeToLive = nextUpdateInMs - System.currentTimeMillis();
    try {
      cache.updateItem(uri.toString().getBytes(CHARSET_NAME), crlBytes, timeToLive);
    } catch (UnsupportedEncodingException impossible) {
      throw new Error(impossible);
    }
  }
  
  /**
   * Returns -1 when no revocation was found, and also when cRLIssuer cannot be turned into a
   * principal. useIdp marks that the CRL issuer named in the entry differs from the certificate's
   * issuer.
   */
  @Override
  int checkCertificateRevocation(X509Certificate certificate, 
      RevocationChecker2.ReasonMask rmask, Asn1Node crldp, PublicKey signerKey, 
      TrustAnchor trustAnchor, Date validationDate) {
    Asn1Node locationNode = crldp.getField("cRLIssuer");
    X500Principal location = null;
    boolean useIdp = false;
    if (locationNode == null) {
      location = certificate.getIssuerX500Principal(); 
    } else {
      useIdp = true;
      location = CertExtensions.toPrincipal(locationNode);
      if (location == null) {
        return -1;
      }
    } 
    X509CRLSelector selector = new X509CRLSelector();
    try {
      // Limits the CRLs that getCrls accepts to those issued by the chosen principal.
      selector.addIssuerName(location.getEncoded());
    } catch (IOException e) {
      throw new Error();
    }
    Set<X509CRL> crls = getCrls(crldp, selector, validationDate);
    return checkCrlsForCertificate(certificate, rmask, crldp, signerKey, 
        trustAnchor, useIdp, location, crls, validationDate);
  }

  @Override
  public OcspStatusResult checkResponse(X509Certificate certificate, AnchorAndKey anchorAndKey, 
      Date validationDate) {
    Asn1Node crldpNodes = CertExtensions.decodeExtension(certificate, Oids.CRL_DISTRIBUTION_POINTS);
    if (crldpNodes == null || crldpNodes.size() == 0) {
      // status 2: unknown
      return new OcspStatusResult(2, "Certificate revocation status " + 
        "unknown: No CRLDistributionPoints defined. " + 
        describeSubject(certificate), null);
    }
    
    // One mask is shared by all entries, so reasons covered by earlier CRLs count toward the full
    // mask that ends the loop early with "not revoked".
    RevocationChecker2.ReasonMask rmask = new RevocationChecker2.ReasonMask(new BitSet());
    for (int i = 0, n = crldpNodes.size(); i < n; i++) {
      Asn1Node crldp = crldpNodes.getElement(i);
      int revocation = checkCertificateRevocation(certificate, rmask, crldp, 
          anchorAndKey.getPublicKey(), anchorAndKey.getTrustAnchor(), validationDate);
      // Any other value is a reason code and is used as the key into REASON_NAMES for the message.
      if (revocation != -1) {
        // status 1: revoked
        return new OcspStatusResult(1, "Certificate has been revoked: " + 
            "reason " + ReasonCodes.REASON_NAMES.get(revocation) + "." + 
            describeSubject(certificate), Oids.CRL_DISTRIBUTION_POINTS);
      } else if (rmask.isFull()) {
        // status 0: not revoked
        return new OcspStatusResult(0, null, Oids.CRL_DISTRIBUTION_POINTS);
      }
    }
    return new OcspStatusResult(2, "Certificate " + 
        "revocation status unknown: " + "No valid response from defined CRLDPs." + 
        describeSubject(certificate), Oids.CRL_DISTRIBUTION_POINTS);
  }
}
