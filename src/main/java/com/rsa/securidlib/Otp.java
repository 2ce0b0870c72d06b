package com.rsa.securidlib;

/**
 * A one-time passcode as shown to the user.
 */
public class Otp {
    /**
     * The digits as displayed, with the PIN already added for tokens of that type.
     */
    private final String otp;

    public Otp(String otp) {
        this.otp = otp;
    }

    public String getOtp() {
        return otp;
    }
}
