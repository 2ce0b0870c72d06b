/*
 * Declares what a transaction to be signed exposes: text fields, a timestamp that may fail to
 * parse, encoded bytes and a checksum, a validation step that can throw InvalidParameterException,
 * and setters for a seed provider and a confirmed flag.
 */
package com.rsa.securidlib.txsigning;

import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.seeds.SeedProvider;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Date;

public interface SigningTransaction {

    public String getReference();

    public String getSource();

    public Date getTimestamp() throws ParseException;

    public String getLabel();

    public String getDestination();

    public String getSequence();

    public byte[] getEncodedBytes() throws UnsupportedEncodingException;

    public String getChecksum();

    public void validate() throws InvalidParameterException;

    public void setBitSet(SeedProvider aProvider);

    public void setConfirmed(boolean confirmed);
}
