/*
 * Base for Algorithm implementations that keep a name-parts array, a separate name string and an
 * AlgInputParams object, all set by the constructor. getFullName and getPathName both render the
 * parts joined with '/', while getName returns the constructor's fullName argument unchanged.
 * clone gives the copy its own parts array and params instead of the references super.clone
 * leaves.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;

abstract class AbstractAlgorithm implements Algorithm {

    String[] names;
    String name;
    AlgInputParams params;

    /**
     * Wraps the single name in a one-element parts array, so getPathName and getFullName return it
     * as given.
     */
    AbstractAlgorithm(String name, String fullName, AlgInputParams params) {
        this.names = new String[] { name };
        this.name = fullName;
        this.params = params;
    }

    AbstractAlgorithm(String[] name, String fullName, AlgInputParams params) {
        this.names = name;
        this.name = fullName;
        this.params = params;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getFullName() {
        return AlgorithmChecks.join(names);
    }

    @Override
    public String getPathName() {
        // Builds the same '/'-joined text as AlgorithmChecks.join, e.g. {"AES","CBC"} gives
        // "AES/CBC".
        String path = "";
        for (int i = 0; i < names.length; i++) {
            if (i > 0) {
                path += "/";
            }
            path += names[i];
        }
        return path;
    }

    @Override
    public Object clone() {
        try {
            AbstractAlgorithm c = (AbstractAlgorithm) super.clone();
            // super.clone copies only references, so the parts array and params are replaced with
            // ArrayCopier results.
            c.names = ArrayCopier.copyStrings(names);
            c.params = (AlgInputParams) ArrayCopier.copyObject(params);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new Error("CloneNotSupported");
        }
    }

    @Override
    public AlgInputParams getParams() {
        return params;
    }

}
