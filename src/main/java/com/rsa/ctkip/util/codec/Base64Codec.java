package com.rsa.ctkip.util.codec;

import android.util.Base64;

/**
 * Base64 decoding of the provisioning data of a CT-KIP response.
 */
public final class Base64Codec {
    private Base64Codec() {
    }

    public static byte[] decode(String text) {
        // Unlike CryptoUtil.decodeBase64, malformed text throws IllegalArgumentException here.
        return Base64.decode(text, Base64.DEFAULT);
    }
}
