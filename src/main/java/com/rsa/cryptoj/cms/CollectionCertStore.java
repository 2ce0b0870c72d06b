package com.rsa.cryptoj.cms;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CRL;
import java.security.cert.CRLSelector;
import java.security.cert.CertSelector;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertStoreSpi;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The following code implements the CertStore interface with the functionality of
 * finding specific certificates or CRLs in a Collection object.
 */
public class CollectionCertStore extends CertStoreSpi {

    private static final String INVALID_PARAMS_MESSAGE = "The specified parameters must be of type CollectionCertStoreParameters";

    private final Collection collection;

    /**
     * Uses the default context state; the state is not used by this class's searches.
     */
    public CollectionCertStore(final CertStoreParameters params) throws InvalidAlgorithmParameterException {
        this(params, ContextFactory.getDefaultState());
    }

    public CollectionCertStore(final CertStoreParameters params, FipsContextState contextState) throws InvalidAlgorithmParameterException {
        super(params);
        if (!(params instanceof CollectionCertStoreParameters)) throw new InvalidAlgorithmParameterException(
                INVALID_PARAMS_MESSAGE);
        // The collection is copied once here, so later changes to the caller's collection or to
        // the parameters object do not show up in searches; the parameters' own copying is left to
        // that class.
        collection = new ArrayList(((CollectionCertStoreParameters) params).getCollection());
    }

    /**
     * This method engineGetCRLs implements the corresponding method of CertStoreSpi
     * interface. It finds CRL objects from the Collection to
     * match selection criteria specified through the given CRLSelector object, and returns the matched
     * CRL as elements of a Collection, if the matched CRL is found. If no CRL in the Collection is matched,
     * an empty Collection is returned, and if the specified CRLSelector object is null, then all of the CRL
     * objects in the Collection are returned.
     *
     * @see CRLSelector
     * @see #engineGetCertificates
     */
    public Collection engineGetCRLs(CRLSelector selector) {
        // A HashSet drops entries that are equal, so an object listed twice in the collection is
        // returned once and the order of the collection is not kept.
        Set retSet = new HashSet();
        for (Iterator iter = collection.iterator(); iter.hasNext();) {
            Object obj = iter.next();
            // Entries that are not CRLs, such as certificates, are skipped silently.
            if (obj instanceof CRL) {
                // A null selector matches every CRL; otherwise only CRLs the selector accepts are
                // added.
                if (selector != null && selector.match((CRL) obj))
                    retSet.add(obj);
                else if (selector == null)
                    retSet.add(obj);
            }
        }
        return retSet;
    }

    /**
     * This method engineGetCertificates implements the corresponding method of CertStoreSpi
     * interface. It finds certificates from the Collection to
     * match selection criteria specified through the given CertSelector object, and returns the matched
     * certificates as elements of a Collection, if a matched certificate is found. If no certificate
     * in the Collection is matched, an empty Collection is returned, and if the specified CertSelector
     * object is null, then all of the certificates in the Collection are returned.
     *
     * @see CertSelector
     * @see #engineGetCRLs
     */
    public Collection engineGetCertificates(CertSelector selector) {
        Set retSet = new HashSet();
        for (Iterator iter = collection.iterator(); iter.hasNext();) {
            Object obj = iter.next();
            // Entries that are not certificates, such as CRLs, are skipped silently.
            if (obj instanceof Certificate) {
                // A null selector matches every certificate; otherwise only certificates the
                // selector accepts are added.
                if (selector != null && selector.match((Certificate) obj))
                    retSet.add(obj);
                else if (selector == null)
                    retSet.add(obj);
            }
        }
        return retSet;
    }
}
