package com.rsa.securidlib.crypto;

import com.rsa.securidlib.android.logging.AppLogger;
import com.rsa.securidlib.crypto2.SecureBuffer;

/**
 * Computes time-based token codes from a seed, serial number and start time. Instances are
 * stateful: derived subkeys and the cipher are cached between calls, so one instance should not be
 * shared across threads.
 */
public class TokenGenerator {

    /**
     * The last*, appKey, isoBytes and prefixKey* fields cache the derived-key chain. A value of -1
     * in a last* field forces the matching key to be rebuilt on the next refresh.
     */
    private String serialNumber = null;
    private byte[] serialBytes = null; // Bytes derived from the serial number

    private int seedBits = 0;
    private byte[] seed = null;
    private int algorithm = 0; // Algorithm to use to generate token codes
    private int displayDigits = 8; // # of digits to be displayed for a token code
    private int interval = 60; // Seconds between successive token codes
    private int mode = 0; // Token generator mode (0 to 3)
    private boolean addPin = false;
    private SecureBuffer pin = null; // The PIN
    private boolean timeDerivedSeeds = false; // Whether to use the token generator's time-based key
    // to derive other keys
    private boolean appDerivedSeeds = false; // Whether to use the token generator's application-id based
    // key to derive other keys
    private int pinEntryCount = 0; // Counter placed in byte 7 of the input block
    private ISOTime startTime = null; // The start time the token generator will be used.
    private byte[] isoBytes = null; // Leading bytes of the ISO time used for deriving subkeys
    private String appId = null; // Application specific string to use as an authorized app id for token generation
    private String appSeedId = null; // The application id used for deriving used seeds
    private byte[] appKey = null; // Key derived from the generator key and the application id
    private byte[] modeBytes = null; // Bytes placed at the end of the input block when mode is not 0
    private int lastDay = 0; // Day of previous time value for deriving subkeys
    private int lastHour = 0; // Hour of previous time value for deriving subkeys
    private int lastMonth = 0; // Month of previous time value for deriving subkeys
    private int lastYear = 0; // Year of previous time value for deriving subkeys
    private byte[] prefixKey4 = null; // A derived subkey
    private byte[] prefixKey5 = null; // A derived subkey
    private byte[] prefixKey3 = null; // A derived subkey
    private byte[] prefixKey2 = null; // A derived subkey
    BlockCipher2 cipher = new BlockCipher2();

    protected TokenGenerator() {
    }

    /**
     * Derives the first time-based subkey from the application key and the
     * first two ISO time bytes.
     *
     * @param isoTime
     *            the isotime used in generating the code.
     */
    private void refreshKey2(ISOTime isoTime) {
        // generate the key using the seed and appropriate reference data
        cipher.init(appKey, 0, 16, true);
        // The key block is 2 time bytes and 6 bytes of 0xAA, then 4 serial bytes and 4 bytes of
        // 0xBB. It is encrypted under appKey.
        prefixKey2 = new byte[16];
        System.arraycopy(isoBytes, 0, prefixKey2, 0, 2);
        HexUtil.fillBytes(prefixKey2, 2, 0xAA, 6);
        System.arraycopy(serialBytes, 0, prefixKey2, 8, 4);
        HexUtil.fillBytes(prefixKey2, 12, 0xBB, 4);
        cipher.process(prefixKey2);

        lastYear = isoTime.getYear();
        // Setting this to -1 forces refreshKey3 to run next, so every child key is rebuilt after
        // its parent changes.
        lastMonth = -1;
    }

    /**
     * Compute the actual token code digits for algorithm 1 tokens.
     * 
     * @param isoTime
     *            ISO standard time code
     * @return token code digits as a hex string
     */
    private String computeAlgorithm1Code(ISOTime isoTime) {
        // make a working copy of the requested time
        ISOTime workingTime = isoTime.clone();
        // move the working time back to the start of its block of four intervals
        workingTime.truncateToInterval(interval * 4);
        // get number of intervals between the requested and the working time
        int iDelta = isoTime.diffSeconds(workingTime) / interval;
        // update state of all cipher keys
        refreshState(workingTime);
        // generate code for next token using the working time
        cipher.init(prefixKey5, 0, 16, true);
        // The cipher must already be keyed with prefixKey5, because buildInputBlock encrypts with
        // whatever key is current.
        byte[] ptBlk = buildInputBlock(workingTime);
        cipher.reset();
        // Each code takes 4 bytes of the 16-byte block, so 4 * iDelta must stay in 0..12 for the
        // read to fit.
        byte[] buffer = packDigitPairs(ptBlk, 4 * iDelta);
        // Keeps the last displayDigits of the 8 packed digits. For example, 6 digits skips the
        // first 2 nibbles.
        return HexUtil.toHexString(buffer, 8 - displayDigits, displayDigits);
    }

    /**
     * Generates the application specific derivation key for this seed and
     * application ID.
     */
    private void deriveAppKey() {
        // generate the key using the seed and appropriate reference data
        cipher.init(seed, 0, 16, true);
        appKey = new byte[16];
        // The block is 8 bytes of 0xBB, then 4 serial bytes, then 4 bytes taken from appId. It is
        // encrypted under the seed, so the seed needs at least 16 bytes here.
        System.arraycopy(serialBytes, 0, appKey, 8, 4);
        System.arraycopy(HexUtil.hexToBytes(appId, 1, 4), 0, appKey, 12, 4);
        HexUtil.fillBytes(appKey, 0, 0xBB, 8);
        cipher.process(appKey);
        // Records which app id the cached appKey belongs to.
        appSeedId = appId;
    }

    /**
     * Rotates byte 0 right by one bit and subtracts 1, twice, then XORs the result with byte 4
     * into byte 0.
     */
    private void mixFirstByte(byte[] key) {
        int firstByte = key[0] & 0xFF;
        int rotatedOnce = ((firstByte >>> 1) | ((firstByte & 1) << 7)) - 1;
        int rotatedTwice = ((rotatedOnce >>> 1) | ((rotatedOnce & 1) << 7)) - 1;
        key[0] = (byte) (key[4] ^ rotatedTwice);
    }

    /**
     * Maps every nibble above 9 back into 0..9. The running value stays in 0..4 and is driven
     * by the key nibbles, so the subtraction is 2 to 10.
     */
    private void unscrambleDigits(byte[] aCodes, byte[] bytes) {
        int running = HexUtil.getNibble(bytes, 15) % 5;
        for (int i = 0; i < 16; i++) {
            running += HexUtil.getNibble(bytes, i);
            running = running % 5;
            int val = HexUtil.getNibble(aCodes, i);
            if (val > 9) {
                HexUtil.setNibble(aCodes, i, (val - (2 * running + 2)) % 10);
            }
        }
    }

    /**
     * Reads 4 bytes from off as a big-endian number, reduced mod 100000000 at each step, and packs
     * its 8 decimal digits as BCD. For example, 00 00 01 00 gives 256, which becomes 00 00 02 56.
     */
    private byte[] packDigitPairs(byte[] ptBlk, int off) {
        int i;
        long sum = 0;
        byte[] buffer = new byte[4];
        byte[] digits = new byte[8];
        for (i = 0; i < 4; i++) {
            sum = sum << 8;
            sum += ptBlk[i + off] & 0xFF;
            sum = sum % 100000000L;
        }
        for (i = 0x7; i >= 0; --i) {
            digits[i] = (byte) (sum % 10L & 0xF);
            sum /= 10;
        }
        for (i = 0; i < 4; i++) {
            int v = digits[i * 2] << 4;
            buffer[i] = (byte) (v | digits[i * 2 + 1]);
        }
        return buffer;
    }

    /**
     * Compute the actual token code digits for algorithm 0 tokens. The time is
     * rounded down to a block holding 16 / displayDigits codes; the digits of
     * the whole block are derived at once and the code for the requested
     * interval is picked out of them.
     * 
     * @param isoTime
     *            ISO standard time code
     * @return token code digits as a hex string
     * 
     */
    private String computeAlgorithm0Code(ISOTime isoTime) {
        int iResidual = isoTime.getTimeStep();
        /* start of the block of codes that contains the requested time */
        int iCodeInterval = Math.max(1, (16 / displayDigits) * interval / 30);
        int iStartTime = (iResidual / iCodeInterval) * iCodeInterval;
        // position of the requested code within the block
        int iOffset = (iResidual - iStartTime) / Math.max(1, interval / 30);
        byte[] digits = deriveTokenBytes(iStartTime, 4, 0);
        return HexUtil.toHexString(digits, iOffset * displayDigits, displayDigits);
    }

    /**
     * Rotates the first eight bytes left by one bit, carrying the top bit of
     * the first byte into the last one.
     */
    private void rotateBitsLeft(byte[] key) {
        // The top bit of byte 0 wraps into the low bit of byte 7, making this a 64-bit rotation.
        int bit = (key[0] & 0x80) >> 7;
        for (int i = 7; i >= 0; i--) {
            int prevBit = (key[i] & 0x80) >> 7;
            key[i] = (byte) (bit | (key[i] << 1));
            bit = prevBit;
        }
    }

    /**
     * Derives the fourth time-based subkey from the third one and the first
     * five ISO time bytes.
     *
     * @param isoTime
     *            the isotime used in generating the code.
     */
    private void refreshKey5(ISOTime isoTime) {
        // generate the key using the seed and appropriate reference data
        cipher.init(prefixKey4, 0, 16, true);
        prefixKey5 = new byte[16];
        System.arraycopy(isoBytes, 0, prefixKey5, 0, 5);
        HexUtil.fillBytes(prefixKey5, 5, 0xAA, 3);
        System.arraycopy(serialBytes, 0, prefixKey5, 8, 4);
        HexUtil.fillBytes(prefixKey5, 12, 0xBB, 4);
        cipher.process(prefixKey5);

        // This key is the last in the chain, so nothing below it needs invalidating.
        lastHour = isoTime.getHour();
    }

    /**
     * Derives the third time-based subkey from the second one and the first
     * four ISO time bytes.
     *
     * @param isoTime
     *            the isotime used in generating the code.
     */
    private void refreshKey4(ISOTime isoTime) {
        // generate the key using the seed and appropriate reference data
        cipher.init(prefixKey3, 0, 16, true);
        prefixKey4 = new byte[16];
        System.arraycopy(isoBytes, 0, prefixKey4, 0, 4);
        HexUtil.fillBytes(prefixKey4, 4, 0xAA, 4);
        System.arraycopy(serialBytes, 0, prefixKey4, 8, 4);
        HexUtil.fillBytes(prefixKey4, 12, 0xBB, 4);
        cipher.process(prefixKey4);

        lastDay = isoTime.getDay();
        // Setting this to -1 forces refreshKey5 on the same refresh.
        lastHour = -1;
    }

    /**
     * Derives the second time-based subkey from the first one and the first
     * three ISO time bytes.
     *
     * @param isoTime
     *            the isotime used in generating the code.
     */
    private void refreshKey3(ISOTime isoTime) {
        // generate the key using the seed and appropriate reference data
        cipher.init(prefixKey2, 0, 16, true);
        prefixKey3 = new byte[16];
        System.arraycopy(isoBytes, 0, prefixKey3, 0, 3);
        HexUtil.fillBytes(prefixKey3, 3, 0xAA, 5);
        System.arraycopy(serialBytes, 0, prefixKey3, 8, 4);
        HexUtil.fillBytes(prefixKey3, 12, 0xBB, 4);
        cipher.process(prefixKey3);

        lastMonth = isoTime.getMonth();
        // Setting this to -1 forces refreshKey4 on the same refresh.
        lastDay = -1;
    }

    private void scrambleKeyBytes(byte[] key) {
        // Moves byte 0 into byte 4 and stores 100 minus the old byte 0 in byte 0's old place at
        // byte 4.
        byte temp = key[4];
        int v = 100 - (key[0] & 0xFF);
        key[4] = (byte) (v & 0xFF);
        key[0] = temp;
    }

    /**
     * Assemble the input block.
     *
     * In mode 1 the 7-byte time is replaced by 0xAA bytes. The last four bytes
     * are 0xBB in mode 0, or else the mode bytes.
     *
     * @param isoTime
     *            the input time to be used in generating the token code
     * @return ptBlk the result of mixing (encoding) the various input sources.
     */
    private byte[] buildInputBlock(ISOTime isoTime) {
        byte[] ptBlk = new byte[16];
        if (mode != 1) {
            System.arraycopy(isoTime.toBcdDigits(7), 0, ptBlk, 0, 7);
        } else {
            HexUtil.fillBytes(ptBlk, 0, 0xAA, 7);
        }
        // Only the low 8 bits of pinEntryCount are used.
        ptBlk[7] = (byte) (pinEntryCount & 0xFF);
        System.arraycopy(serialBytes, 0, ptBlk, 8, 4);
        if (mode != 0) {
            // modeBytes must hold at least 4 bytes whenever mode is not 0.
            System.arraycopy(modeBytes, 0, ptBlk, 12, 4);
        } else {
            HexUtil.fillBytes(ptBlk, 12, 0xBB, 4);
        }
        cipher.process(ptBlk);
        return ptBlk;
    }

    /**
     * Writes the low 24 bits of counter big-endian into bytes 0..2 and 4..6, then copies the last
     * byte into 3 and 7. For example, 0x123456 becomes 12 34 56 56 12 34 56 56.
     */
    private void encodeCounter(byte[] output, int counter) {
        for (int i = 2; i >= 0; --i) {
            output[i] = (byte) (counter & 0xFF);
            output[i + 4] = output[i];
            counter = counter >>> 8;
        }
        output[3] = output[2];
        output[7] = output[6];
    }

    /**
     * For key nibble i, rotates the 4 * (16 - i) bits of the first 16 - i nibbles left by one bit,
     * as many times as that nibble's value. The top bit wraps into the low bit of the last nibble.
     */
    private void mixDigitsWithKey(byte[] digits, byte[] key) {
        int i;
        for (i = 0; i < 16; i++) {
            int len = 16 - i;
            int rep = HexUtil.getNibble(key, i);
            for (int j = 0; j < rep; j++) {
                int v;
                int h = 0;
                // shift the first len nibbles left by one bit
                for (v = len - 1; v >= 0; v--) {
                    int nibble = HexUtil.getNibble(digits, v);
                    HexUtil.setNibble(digits, v, h | ((nibble << 1) & 0xF));
                    h = (nibble & 0x8) >>> 3;
                }
                v = len - 1;
                HexUtil.setNibble(digits, v, (HexUtil.getNibble(digits, v) & 0xE) | h);
            }
        }
    }

    private void runCipherRounds(byte[] firstBlock, byte[] secondBlock, int rounds) {
        int i;
        for (i = 1; i <= rounds; i++) {
            for (int j = 1; j <= 64; j++) {
                // Each round rotates both blocks through all 64 bit positions, then folds
                // firstBlock into secondBlock.
                if (((firstBlock[0] ^ secondBlock[0]) & 0x80) != 0) {
                    scrambleKeyBytes(firstBlock);
                } else {
                    mixFirstByte(firstBlock);
                }
                rotateBitsLeft(firstBlock);
                rotateBitsLeft(secondBlock);
            }
            for (int j = 0; j < 8; j++) {
                secondBlock[j] ^= firstBlock[j];
            }
        }
    }

    private byte[] deriveTokenBytes(int counter, int rounds, int calc_algorithm) {
        byte[] output = new byte[8];
        // The working copy keeps the mixing from altering the stored seed.
        byte[] firstBlock = new byte[seed.length];

        System.arraycopy(seed, 0, firstBlock, 0, seed.length);

        encodeCounter(output, counter);

        mixDigitsWithKey(output, firstBlock);
        runCipherRounds(output, firstBlock, rounds);
        mixDigitsWithKey(output, firstBlock);

        if (calc_algorithm == 0) {
            unscrambleDigits(output, firstBlock);
        }
        return output;
    }

    /**
     * Checks key status and refreshes them if needed, in order of rough frequency
     * of change. Each parent key is regenerated before its child is checked.
     *
     * @param isoTime
     *            the isotime used in generating the code.
     */
    private void refreshState(ISOTime isoTime) {
        // application derived key
        if (appDerivedSeeds) {
            // re-derive when the app id equals the one the key was derived from
            if (appId.equals(appSeedId)) {
                deriveAppKey();
            }
        } else {
            appKey = seed;
        }

        // time-interval derived keys
        if (timeDerivedSeeds && (algorithm != 0)) {
            // isoBytes must be set before any refreshKey call reads it.
            isoBytes = isoTime.toBcdDigits(8);
            // for time derived keys, how long they get cached depends on the
            // frequency with which they change
            if (isoTime.getYear() != lastYear) {
                // The keys are checked parent before child. Each refresh resets the next level's
                // marker, so reordering these checks would leave stale child keys.
                refreshKey2(isoTime);
            }
            if (isoTime.getMonth() != lastMonth) {
                refreshKey3(isoTime);
            }
            if (isoTime.getDay() != lastDay) {
                refreshKey4(isoTime);
            }
            if (isoTime.getHour() != lastHour) {
                refreshKey5(isoTime);
            }
        } else {
            if (prefixKey5 == null) {
                prefixKey5 = new byte[16];
            }
            // appKey must hold at least 16 bytes here.
            System.arraycopy(appKey, 0, prefixKey5, 0, 16);
        }
    }

    public void setMode(int mode) {
        if ((mode != 0) && (mode != 1) && (mode != 2) && (mode != 3)) {
            throw new IllegalArgumentException("invalid token generator mode set");
        }
        this.mode = mode;
    }

    /**
     * The number of tokencode base-10 digits to display.
     *
     * @param digits
     *            an int representing the number of digits to display.
     */
    public void setDisplayDigits(int digits) {
        // At most 8 digits, because each code comes from 8 packed BCD digits.
        if ((digits < 4) || (8 < digits)) {
            throw new IllegalArgumentException("display digits out of range");
        }
        displayDigits = digits;
    }

    /**
     * Returns a description of the TokenGenerator's settings.
     *
     * @return String representing the TokenGenerator.
     */
    @Override
    public String toString()
    {
        return getClass().getName() + "[szSerialNumber=" + serialNumber + ",iSeedLen=" + seedBits + ",iAlgorithm="
                + algorithm + ",iTCLength=" + displayDigits + ",iTCInterval=" + interval + ",iMode=" + mode
                + ",bAddPIN=" + addPin + ",szPIN=" + pin + ",iPINEntryCount=" + pinEntryCount + ",bTimeDerivedSeeds="
                + timeDerivedSeeds + ",bAppDerivedSeeds=" + appDerivedSeeds + ",szAppID=" + appId + ",szAppSeedID="
                + appSeedId + "]";
    }

    /**
     * Set the number of seconds between successive token codes for time
     * synchronous tokens.
     * 
     * @param interval
     *            seconds per code
     */
    public void setInterval(int interval) {
        if ((interval < 10) || (86400 < interval)) {
            throw new IllegalArgumentException("interval out of range");
        }
        this.interval = interval;
    }

    /**
     * Get a copy of the start time for this token generator. For subsequent
     * token generation, all iDelta's are offset from this time.
     *
     * @return an ISOTime instance representing the current start time
     */
    public ISOTime getStartTime() {
        // A copy is returned, so callers adding time cannot move the stored start.
        return startTime.clone();
    }

    public void setAlgorithm(int algorithm) {
        if ((algorithm != 0) && (algorithm != 1)) {
            throw new IllegalArgumentException("unsupported algorithm");
        } else {
            this.algorithm = algorithm;
        }
    }

    /**
     * Set the start time for successive token codes. (This value is used as the
     * base time to which successive time deltas are added.)
     *
     * @param isoTime
     *            ISOTime object
     */
    public void setStartTime(ISOTime isoTime) {
        if (isoTime == null) {
            throw new IllegalArgumentException("a valid ISOTime instance is required");
        }
        startTime = isoTime.clone();
    }

    /**
     * Sets the PIN.
     *
     * @param pin
     *            a SecureBuffer holding the PIN.
     */
    public void setPin(SecureBuffer pin) {
        if (pin == null) {
            throw new IllegalArgumentException("a valid string is required");
        }
        this.pin = pin;
    }

    /**
     * Sets the serial number.
     *
     * @param number
     *            a String representing the serial number.
     */
    public void setSerialNumber(String number) {
        if (number == null) {
            throw new IllegalArgumentException("a valid string is required");
        }
        serialNumber = number;
        serialBytes = HexUtil.hexToBytes(serialNumber, 4, 1);
        // Forces the whole derived-key chain to rebuild, because every subkey embeds the serial
        // bytes.
        lastYear = -1;
    }

    public void setTimeDerivedSeeds(boolean set) {
        timeDerivedSeeds = set;
    }

    /**
     * Set the seed for the token generation. The seed must be 8 to 16 bytes long.
     *
     * @param bytes
     *            byte array of the seed
     */
    public void setSeed(byte[] bytes) // bytes of seed
    {
        if (null == bytes) {
            throw new IllegalArgumentException();
        }
        int iSeedBits = 8 * bytes.length;
        AppLogger.getLogger().debug("iSeedBits - " + iSeedBits);
        if ((iSeedBits < 64) || (128 < iSeedBits)) {
            throw new IllegalArgumentException();
        }
        seedBits = iSeedBits;
        // The seed is copied, so later changes to the caller's array do not affect it.
        seed = new byte[bytes.length];
        System.arraycopy(bytes, 0, seed, 0, bytes.length);
        // Forces the derived keys to be rebuilt from the new seed.
        lastYear = -1;
    }

    /**
     * Return the token code digits for the requested interval (iDelta) offset from
     * the start time for this generator. This counter is used to increment the
     * start time.
     *
     * @param iDelta
     *            time offset in the number of intervals (1 being one token code
     *            pulse away).
     * @return the token code digits, or an empty String for an unknown algorithm.
     */
    public String generateToken(int iDelta) {
        String code = "";
        ISOTime temp = getStartTime();
        // For example, iDelta 2 at a 60-second interval gives the code 120 seconds after the
        // start. The start time must be set first, otherwise getStartTime fails on null.
        temp.addSeconds(iDelta * interval);
        switch (algorithm) {
        case 0:
            code = computeAlgorithm0Code(temp);
            break;
        case 1:
            code = computeAlgorithm1Code(temp);
            break;
        }
        return code;
    }

}
