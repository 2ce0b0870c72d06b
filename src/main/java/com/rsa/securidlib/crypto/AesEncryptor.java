/*
 * Encrypts exactly one 16-byte block under a 16-byte AES key, using a Cipher that each thread
 * fetches from its own thread-local holder. Failures come out as the library's own exceptions.
 * Null buffers and wrong lengths are rejected before any cipher is used. A missing cipher is
 * reported through the shared static pendingError when that field is set.
 */
package com.rsa.securidlib.crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import com.rsa.securidlib.faults.SecurIdFormatException;
import com.rsa.securidlib.faults.SecurIdIOException;
import com.rsa.securidlib.faults.SecurIdLookupException;
import com.rsa.securidlib.faults.SecurIdStateException;

import lombok.SneakyThrows;

class AesEncryptor {

   
   static Exception pendingError  = null;


    /**
     * Each thread gets its own Cipher because one Cipher instance cannot be shared between
     * threads. The cast in currentCipher relies on this raw ThreadLocal only ever holding Cipher
     * values.
     */
    private static ThreadLocal cipherHolder = new CipherThreadLocal();

    private static Cipher currentCipher() {
        return (Cipher) cipherHolder.get();
    }

    /**
     * Lombok's SneakyThrows lets the checked exception in pendingError be rethrown without a
     * throws clause.
     */
    @SneakyThrows
    public static byte[] aesEncrypt(byte[] data, byte[] aKey) {

        if (data == null  || aKey == null) {
            throw new SecurIdIOException("Invalid buffer (null)");
        }
        // Only one AES block with a 128-bit key is accepted, so a 15-byte buffer fails here.
        if( 16 != data.length || 16 != aKey.length) {
            throw new SecurIdFormatException("Invalid buffer length");
        }

        try {
            Cipher aes = currentCipher();

            if(aes == null){
                if(pendingError != null){
                    // This throw sits inside the try, so the error still passes through the catch
                    // clauses below.
                    throw pendingError;
                }else{
                    throw new SecurIdLookupException("Unknown Cipher exception");
                }

            }
            // Re-initialising on every call resets the per-thread cipher to this key before each
            // block.
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aKey, "AES"));
            return aes.doFinal(data);
        } catch (IllegalStateException e) {
            throw new SecurIdLookupException("IllegalStateException");
        } catch (IllegalBlockSizeException e) {
            throw new SecurIdLookupException("IllegalBlockSizeException");
        } catch  (BadPaddingException e) {
            throw new SecurIdLookupException("TcgenCryptoException");
        }  catch (NoSuchPaddingException e) {
            throw new SecurIdLookupException("NoSuchPaddingException");

        } catch (NoSuchAlgorithmException e) {
            throw new SecurIdLookupException("NoSuchAlgorithmException");
        } catch (InvalidKeyException e) {
            throw new SecurIdLookupException("InvalidKeyException");
        }
        catch (Exception e){
            throw new SecurIdStateException("Unknown exception: class: " + e.getClass().getName() +
                    " message: " + e.getMessage());
        }

    }



}
