package com.rsa.cryptoj.cms;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPSearchConstraints;
import com.novell.ldap.LDAPSearchResults;
import com.rsa.jcp.LDAPCertStoreParameters;

import java.io.ByteArrayInputStream;
import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CRL;
import java.security.cert.CRLSelector;
import java.security.cert.CertSelector;
import java.security.cert.CertStoreException;
import java.security.cert.CertStoreParameters;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactorySpi;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509CertSelector;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * Retrieves certificates and CRLs from an LDAP server, using the
 * LDAPCertStoreParameters class to configure the connection.
 */
public class LdapCertStore2 {

  private static final int TYPE_CERTIFICATE = 0;

  private static final int TYPE_CRL = 1;

  /**
   * Connecting to the LDAP server using an JLDAP LDAPConnection object.
   */
  private final LDAPConnection connection = new LDAPConnection();

  private final FipsContextState provider;

  private final List<DeviceType> anchors;

  /** an LDAPCertStoreParameters wraps the configuration parameters */
  private LDAPCertStoreParameters config;

  private final String[] certAttrs;

  private final String[] crlAttrs;

  private CertificateFactorySpi certificateFactory;

  /**
   * This constructor initializes the LDAPCertStoreParameters from the
   * "params" argument. If the parameters are null or of an unsupported
   * type, an InvalidAlgorithmParameterException is thrown.
   * <p/>
   * It also splits the certificate attribute names and the CRL attribute
   * names configured in the LDAPCertStoreParameters.
   *
   * @throws InvalidAlgorithmParameterException
   */
  LdapCertStore2(final CertStoreParameters params,
                 FipsContextState provider,
                 List<DeviceType> anchors) throws InvalidAlgorithmParameterException
  {
    this.provider = provider;
    this.anchors = anchors;
    // Both the JCP parameter type and the standard java.security.cert type are accepted; the
    // standard one is converted using only its server name and port, so other settings take the
    // JCP defaults.
    if (params == null)
      throw new InvalidAlgorithmParameterException("Configuration should not be null.");

    if (params instanceof LDAPCertStoreParameters) {
      config = (LDAPCertStoreParameters) params;
    } else if (params instanceof java.security.cert.LDAPCertStoreParameters) {
      try {
        config = new LDAPCertStoreParameters(
                ((java.security.cert.LDAPCertStoreParameters)params).getServerName(),
                ((java.security.cert.LDAPCertStoreParameters) params).getPort());
      } catch (UnknownHostException e) {
        // Resolving the host name can fail here, so a bad server name is rejected at construction
        // rather than at search time.
        throw new InvalidAlgorithmParameterException(e.getMessage());
      }
    } else
      throw new InvalidAlgorithmParameterException("Unsupported configuration type found.");

    final int authType = config.getAuthType();
    // Auth type 1 is simple bind, which connect() performs with the user DN and password, so both
    // must be present before any connection is tried.
    if (authType == 1
        && (config.getUserDN() == null || config.getUserPassword() == null))
      throw new InvalidAlgorithmParameterException(
          "Neither userDN nor password can be null if auth type is LDAP_AUTH_SIMPLE.");

    // Attribute lists are comma separated; a null list from the parameters would throw here.
    certAttrs = parseAttributeList(config.getCertificateAttrs());
    crlAttrs = parseAttributeList(config.getCertificateRevocationAttrs());
  }

  /**
   * Builds an LDAP OR filter, for example names {"cn=a","o=b"} give "(|(cn=a)(o=b))". The value
   * after the first '=' is escaped for the filter; a backslash in a value quotes the next character.
   */
  private String buildOrFilter(final String[] names) {
    if (names == null) return null;

    final StringBuffer buffer = new StringBuffer();
    buffer.append("(|");
    for (int i = 0; i < names.length; i++) {
      buffer.append('(');
      final int eq = names[i].indexOf('=') + 1;
      buffer.append(names[i].substring(0, eq));
      appendFilterValue(buffer, names[i].substring(eq));
      buffer.append(")");
    }
    buffer.append(')');
    return new String(buffer);
  }

  private static void appendFilterValue(final StringBuffer buffer, final String value) {
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == '\\' && i + 1 < value.length()) c = value.charAt(++i);
      switch (c) {
        case '*': buffer.append("\\2a"); break;
        case '(': buffer.append("\\28"); break;
        case ')': buffer.append("\\29"); break;
        case '\\': buffer.append("\\5c"); break;
        case '\0': buffer.append("\\00"); break;
        default: buffer.append(c);
      }
    }
  }

  private static String[] splitRdns(final String name) {
    final List<String> parts = new ArrayList<String>();
    int start = 0;
    for (int i = 0; i < name.length(); i++) {
      final char c = name.charAt(i);
      if (c == '\\') {
        i++;
      } else if (c == ',') {
        parts.add(name.substring(start, i));
        start = i + 1;
      }
    }
    parts.add(name.substring(start));
    return parts.toArray(new String[parts.size()]);
  }

  /**
   * Perform an LDAP subtree search with the initialized connection, the search root,
   * an optional filter and attributes names given.
   *
   * @param conn       an anonymous or an properly authenticated LDAP
   *                   connection
   * @param searchRoot the root where the search starts
   * @param filter     an String representation of an LDAP filter
   *                   argument, or <code>null</code>
   * @param attrs      an array of Strings naming the attributes to be
   *                   collected from every entry found
   * @param certOrCRL  the flag indicating that whether certificates or CRLs
   *                   need to be retrieved.
   * @param certSelector the selector for certificates, used when certificates are retrieved
   * @param crlSelector  the selector for CRLs, used when CRLs are retrieved
   * @return a Java Collection of certificates or CRLs found in the selected
   *         LDAP entries
   */
  private Collection search(final LDAPConnection conn,
                            final String searchRoot,
                            final String filter,
                            final String[] attrs,
                            final int certOrCRL,
                            final CertSelector certSelector,
                            final CRLSelector crlSelector) throws CertStoreException
  {
    LDAPSearchResults result;

    try {
      // Subtree scope searches the root entry and every entry below it; the false flag asks for
      // attribute values, not only names.
      result = conn.search(searchRoot, LDAPConnection.SCOPE_SUB, filter, attrs, false);
    } catch (LDAPException e) {
      throw new CertStoreException(e);
    }

    return collectResults(result, attrs, certOrCRL, certSelector, crlSelector);
  }

  /**
   * Collects the results of an LDAP search into a Java Collection
   */
  private Collection collectResults(final LDAPSearchResults result,
                                    final String[] attrs,
                                    final int certOrCRL,
                                    final CertSelector certSelector,
                                    final CRLSelector crlSelector) throws CertStoreException
  {
    // A null result gives null rather than an empty collection.
    if (result == null) return null;

    Set entryResultSet = new HashSet();
    while (result.hasMore()) {
      LDAPEntry entry;
      try {
        // Reading the next entry can throw LDAPException; that is handled below for the whole
        // entry.
        entry = (LDAPEntry) result.next();
        if (!(entry instanceof LDAPEntry)) continue;

        LDAPEntry ldapEntry = (LDAPEntry) entry;
        // Every requested attribute is read from each entry; attributes an entry lacks are
        // skipped.
        for (int attrLoop = 0; attrLoop < attrs.length; attrLoop++) {
          LDAPAttribute ldapAttr = ldapEntry.getAttribute(attrs[attrLoop]);
          if (ldapAttr == null) continue;

          Enumeration attrValues = ldapAttr.getByteValues();
          for (; attrValues.hasMoreElements();) {
            Object item;
            byte[] attrData = (byte[]) attrValues.nextElement();
            if (attrData == null) continue;

            // The factory is created lazily on the first value and then reused by later searches
            // on this object.
            if (certificateFactory == null)
              certificateFactory = new JavaCertificateFactory(provider, anchors);
            try {
              if (certOrCRL == TYPE_CERTIFICATE) {
                ByteArrayInputStream bais = new ByteArrayInputStream(attrData);
                item = certificateFactory.engineGenerateCertificate(bais);
                // The selector is only non-null for certificate searches, and getCertificates
                // always passes one; a CRL search passes a null certificate selector, which is
                // never reached here.
                if (!certSelector.match((Certificate) item))
                  continue;
              } else if (certOrCRL == TYPE_CRL) {
                ByteArrayInputStream bais = new ByteArrayInputStream(attrData);
                item = certificateFactory.engineGenerateCRL(bais);
                if (!crlSelector.match((CRL) item))
                  continue;
              } else
                continue;
            } catch (Exception e) {
              // Values that fail to parse or match raise an exception that drops only that value,
              // so one bad entry does not end the search.
              continue;   //ignore incorrect certificates or CRLs
            }

            // Results go into a HashSet, so the same certificate or CRL stored under several
            // entries or attributes is returned once.
            entryResultSet.add(item);
          }
        }
      } catch (LDAPException ex) {
        int reason = ex.getResultCode();
        // Only time, size and admin limit errors end the search; any other LDAPException skips
        // that entry and the loop goes on.
        switch (reason) {
          case LDAPException.TIME_LIMIT_EXCEEDED:
            throw new CertStoreException("Time limit exceeded.", ex);
          case LDAPException.SIZE_LIMIT_EXCEEDED:
            throw new CertStoreException("Size limit exceeded.", ex);
          case LDAPException.ADMIN_LIMIT_EXCEEDED:
            throw new CertStoreException("Admin limit exceeded.", ex);
        }
      }
    }

    return entryResultSet;
  }

  /**
   * Connect to the LDAP server configured in the LDAPCertStoreParameters
   * unless already connected, apply the configured time and size limits,
   * and bind with the user DN and password for simple authentication.
   */
  private void connect() throws CertStoreException {
    // Returning early keeps an existing connection and its constraints unchanged.
    if (connection.isConnected()) return;

    try {
      connection.connect(config.getNetworkAddress().getHostName(), config.getPortNumber());
    } catch (LDAPException e) {
      throw new CertStoreException("LDAP connect call failed.", e);
    }

    LDAPSearchConstraints constraints = new LDAPSearchConstraints();
    constraints.setTimeLimit(config.getTimeLimit());
    // Limits are set before binding so they apply to every later search on this connection.
    constraints.setMaxResults(config.getSizeLimit());
    connection.setConstraints(constraints);
    int uType = config.getAuthType();
    try {
      if (uType == 1)
        connection.bind(LDAPConnection.LDAP_V3, config.getUserDN(), config.getUserPassword().getBytes());
    } catch (LDAPException e) {
      throw new CertStoreException("LDAP authenticate call failed.", e);
    }
  }

  private String[] parseAttributeList(final String attrList) {
    // A null list throws NullPointerException; an empty string gives a single empty name.
    return attrList.split(",");
  }

  /**
   * Disconnect from the LDAP server if connected; failures to disconnect
   * are ignored.
   */
  private void disconnect() {
    // Disconnect errors are swallowed so that cleanup in finally never hides the search result or
    // its exception.
    if (!connection.isConnected()) return;
    try {
      connection.disconnect();
    } catch (LDAPException e) {
    }
  }

  /**
   * Finds CRL objects on the LDAP server that match the selection criteria
   * specified through the given CRLSelector object, and returns the matched
   * CRLs as elements of a Collection. If no CRL on the LDAP server is matched,
   * an empty Collection is returned. The selector must be a non-null X509CRLSelector.
   *
   * @see CRLSelector
   * @see #getCertificates
   */
  Collection getCRLs(CRLSelector crlSelector) throws CertStoreException {
    if (crlSelector == null || !(crlSelector instanceof X509CRLSelector))
      throw new CertStoreException("crlSelector must be of type X509CRLSelector.");

    try {
      // Each call opens a new connection and always closes it afterwards, so no connection
      // outlives a search.
      connect();
      // No filter is sent, so all entries under the search root are read and the selector does all
      // matching.
      return search(connection, config.getSearchRoot(), null, crlAttrs, TYPE_CRL, null, crlSelector);
    } finally {
      disconnect();
    }
  }

  /**
   * Finds certificates on the LDAP server that match the selection criteria
   * specified through the given CertSelector object, and returns the matched
   * certificates as elements of a Collection. If no certificate on the LDAP server
   * is matched, an empty Collection is returned. The selector must be a non-null
   * X509CertSelector; its subject, if set, narrows the search filter.
   *
   * @see CertSelector
   * @see #getCRLs
   */
  Collection getCertificates(CertSelector certSelector) throws CertStoreException {
    if (certSelector == null || !(certSelector instanceof X509CertSelector))
      throw new CertStoreException("certSelector must be of type X509CertSelector.");

    String filter = null;
    // The subject name in RFC 2253 form is split at every unescaped comma into RDNs and joined as
    // an OR filter; commas escaped inside a value stay in that value.
    X500Principal subject = ((X509CertSelector) certSelector).getSubject();
    if (subject != null && subject.getName() != null && subject.getName().length() != 0) {
      filter = buildOrFilter(splitRdns(subject.getName()));
    }

    try {
      connect();
      return search(connection, config.getSearchRoot(), filter, certAttrs, TYPE_CERTIFICATE, certSelector, null);
    } finally {
      disconnect();
    }
  }
}
