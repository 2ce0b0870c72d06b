/*
 * Converts an RSA private key into eight octet strings in a fixed order: the first four auxiliary
 * prime-info values interleaved with P and Q, then the modulus and the private exponent
 * left-padded to the modulus length.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.RSAPrivateKey;

public final class RsaKeyOctets {

    private RsaKeyOctets() {
    }

    public static byte[][] toOctetStrings(RSAPrivateKey.Ext key) {

        byte primeInfoOctets[][] = new byte[4][];
        // Reads only indexes 0 to 3 of getAuxPrimeInfo.
        for (int primeInfoIndex = 0; primeInfoIndex < primeInfoOctets.length; primeInfoIndex++) {
            primeInfoOctets[primeInfoIndex] = key.getAuxPrimeInfo()[primeInfoIndex].toOctetString();
        }

        byte modulusOctets[] = key.getN().toOctetString();
        // E.g. a 256-byte modulus and a 255-byte exponent put the copy at offset 1 and leave
        // fullW[0] zero; the copy assumes the exponent is no longer than the modulus.
        byte fullW[] = new byte[modulusOctets.length];
        byte wOctets[] = key.getD().toOctetString();
        // Left-pad the private exponent to the modulus length, then wipe the unpadded copy
        System.arraycopy(wOctets, 0, fullW, modulusOctets.length - wOctets.length, wOctets.length);
        SecretWiper.DEFAULT.clear(wOctets);

        byte expi[] = primeInfoOctets[0];
        byte pbe[] = primeInfoOctets[1];
        byte p[] = key.getP().toOctetString();
        byte exi[] = primeInfoOctets[2];
        byte epi[] = primeInfoOctets[3];
        byte q[] = key.getQ().toOctetString();

        // Order: expi, pbe, p, exi, epi, q, modulus, padded exponent.
        return new byte[][] { expi, pbe, p, exi, epi, q, modulusOctets, fullW };

    }

}
