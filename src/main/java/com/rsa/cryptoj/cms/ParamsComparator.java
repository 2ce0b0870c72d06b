/*
 * Compares elliptic-curve domain parameters and PQG domain parameters.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.ECParams;
import com.rsa.crypto.PQGParams;

public class ParamsComparator {
    public static boolean isSameCurve(ECParams params1, ECParams params2) {
        // Equal non-null curve names count as a match without encoding; otherwise the encoded
        // parameters are compared.
        if (params1.getCurveName() != null && params1.getCurveName().equals(params2.getCurveName()))
            return true;
        byte[][] encoded1 = ParamsCodec.encodeDomainParams("EC", params1);
        byte[][] encoded2 = ParamsCodec.encodeDomainParams("EC", params2);
        // Element 5 is left out of the comparison whenever either side lacks it.
        if (encoded1[5]== null)
            encoded2[5] = null;
        else if (encoded2[5] == null)
            encoded1[5] = null;
        return ArrayUtil.arraysEqual(encoded1, encoded2);
    }
    public static boolean isSamePQG(PQGParams params1, PQGParams params2) {
        // Only P and G are compared.
        return (params1.getP().equals(params2.getP())) && (params1.getG().equals(params2.getG()));
    }
}
