package com.rsa.securidlib.tokenstorage;

import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;

import java.util.Enumeration;

/**
 * <code>TokenStore</code> defines the operations for the persistent store and
 * retrieval of tokens.
 */
public interface TokenStore {

    /**
     * Lists all the tokens in the store.
     *
     * @return an <code>Enumeration</code> containing all the tokens.
     */
    public Enumeration listAll() throws
            CryptoInitializationException,
            DatabaseException,
            DecryptFailException,
            EncryptFailException,
            InvalidParameterException;
    
    /**
     * Returns an EncryptedToken given its id.
     * 
     * @throws TokenNotFoundException in case there is no token with this id in this TokenStore.
     */
    public EncryptedToken load(Object id) throws
            CryptoInitializationException,
            DatabaseException,
            DecryptFailException,
            EncryptFailException,
            InvalidParameterException,
            TokenNotFoundException;

    /**
     * Saves the token to this TokenStore.
     * 
     * @param token
     * @throws DatabaseException
     * @throws DecryptFailException
     * @throws EncryptFailException
     * @throws InvalidParameterException
     */
    public void save(EncryptedToken token) throws
            CryptoInitializationException,
            DatabaseException,
            DecryptFailException,
            EncryptFailException,
            InvalidParameterException;

    /**
     * Deletes a token in TokenStore.
     * 
     * @param id the id of the token to be deleted
     * @throws DatabaseException
     * @throws InvalidParameterException
     * @throws TokenNotFoundException
     */
    public void remove(Object id) throws
            DatabaseException,
            InvalidParameterException,
            TokenNotFoundException;

    /**
     * Updates a token in TokenStore.
     *
     * @param id
     *            the id of the token to update
     * @param newToken
     *            the new content of the token
     * @throws DatabaseException
     * @throws InvalidParameterException
     */
    public void update(Object id, EncryptedToken newToken) throws
            CryptoInitializationException,
            DatabaseException,
            DecryptFailException,
            EncryptFailException,
            InvalidParameterException,
            TokenNotFoundException;

}
