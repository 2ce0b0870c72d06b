/*
 * Contract for a named algorithm description exposing its short, full and path names, its input
 * parameters and an encoded form; implementations are serializable and cloneable.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.jsafe.JSAFE_UnimplementedException;

import java.io.Serializable;

public interface Algorithm extends Serializable, Cloneable {

    public String getName();

    public String getFullName();

    public String getPathName();

    public AlgInputParams getParams();

    public byte[] getEncoded() throws JSAFE_UnimplementedException;

}
