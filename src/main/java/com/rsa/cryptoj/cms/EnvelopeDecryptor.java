package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.KeyContainer;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * This provides common functionality for being able to decrypt an EnvelopedData structure with a
 * key given in a password form.
 */
public abstract class EnvelopeDecryptor
{
    /**
     * Extract the inner content out of the envelope.
     * @param data the data to unwrap
     * @param pkcs7Type the header tag for which no content is extracted
     * @return the inner content, or null if the header tag matches the given type
     * @throws Asn1Exception if a decoding exception occurs
     */
    private static byte []unwrapEnvelope(byte []data, int pkcs7Type) throws IOException
    {
        // The first advance must succeed or the envelope is rejected; the second result is not
        // checked, so a short structure surfaces later as a header or parse error.
        Asn1ContentReader reader = Asn1ContentReader.open(data);
        if (!reader.advance())
            throw new Asn1Exception("Invalid EnvelopedData");
        reader.advance();

        // Nothing to extract if the header already has the given tag.
        if (reader.getHeaderBytes()[0] == pkcs7Type)
            return null;

        // The inner element is parsed as an Asn1Constructed and its content becomes the data
        // handed to the envelope decoder.
        byte []b =  ((Asn1Constructed)Asn1Builder.parse(AsnRc2Type.INSTANCE, reader)).getContent();

        return b;
    }

    /**
     * Decode an enveloped data object using a key derived from a password.
     *
     * @param password the password to use in decrypting the object
     * @param settings the settings to use in decrypting this object
     * @param node the node from which to get the contents to decrypt
     * @return the decrypted content bytes
     * @throws IOException if an exception occurs
     */
    static byte []decryptWithPassword(char[] password, FipsContextState settings, Asn1Node node)
        throws IOException
    {
        // The caller's node content is used directly, so retagging below changes the node's own
        // bytes.
        byte []data = ((Asn1Constructed)node).getContent();
        // Tag value 2 marks content that is already the envelope itself, in which case nothing is
        // unwrapped.
        byte []content = unwrapEnvelope(data, 2);

        // Without inner content, re-tag the data itself as a SEQUENCE.
        if (content == null)
            data[0] = 48;
        else
            data = content;

        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        // The decoder reads from memory; the second argument is passed as null.
        EnvelopedDataStreamDecoder decoder = new EnvelopedDataStreamDecoder(bis, null, settings);

        // Decrypt the content encryption key using the first recipient info.
        decoder.decryptContentEncryptionKey(decoder.getRecipientInfos()[0], new KeyContainer(password));

        // Read the data.
        byte[] decryptedData = decoder.getContentBytes();

        // The caller owns the decrypted bytes and is responsible for clearing them.
        return decryptedData;
    }
}
