package com.rsa.securidlib.tokenstorage;

/**
 * Constants shared by the token metadata formats.
 */
interface ITokenMetadataConstants {
}
