package com.rsa.securidlib.android;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Builds token data from the formats' descriptions, independently of the library. */
public final class SoftTokenTestData {
    private SoftTokenTestData() {
    }

    static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    static byte[] aes(int mode, String transformation, byte[] key, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance(transformation);
        c.init(mode, new SecretKeySpec(key, "AES"));
        return c.doFinal(data);
    }

    static byte[] hmac(byte[] key, byte[]... parts) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        for (byte[] p : parts) {
            mac.update(p);
        }
        return mac.doFinal();
    }

    /** A version 2 CTF string (81 digits). */
    public static String ctf2(String serial, int flags, int deathDays, byte[] seed, String password, String deviceId) throws Exception {
        // The AES-128 key is the first 16 bytes of SHA-256 over "CTF2", serial, password and
        // device id, NUL-separated.
        byte[] key = Arrays.copyOf(sha256(("CTF2" + serial + "\0" + password + "\0" + deviceId).getBytes()), 16);
        byte[] payload = new byte[26];
        // Only the low 8 bits of flags are kept.
        payload[0] = (byte) flags;
        // The death day is a big-endian 16-bit number: 13000 gives 0x32 0xC8, and values above
        // 65535 lose their high bits.
        payload[1] = (byte) (deathDays >> 8);
        payload[2] = (byte) deathDays;
        // The seed's length must be a multiple of 16 for NoPadding, and only the first 16
        // encrypted bytes are kept.
        System.arraycopy(aes(Cipher.ENCRYPT_MODE, "AES/ECB/NoPadding", key, seed), 0, payload, 3, 16);
        // Bytes 19–25 are the first 7 bytes of an HMAC over "2", the serial and payload bytes
        // 0–18.
        byte[] mac = hmac(key, ("2" + serial).getBytes(), Arrays.copyOf(payload, 19));
        System.arraycopy(mac, 0, payload, 19, 7);
        // 26 bytes are 208 bits, at most about 4.1 × 10^62, so 63 digits always hold them; with
        // "2" and a 12-digit serial the head is 76 digits.
        String head = "2" + serial + String.format("%063d", new BigInteger(1, payload));
        // The check is SHA-256 of the head read as a number, modulo 100000, zero-padded to 5
        // digits; 76 + 5 = 81.
        int check = new BigInteger(1, sha256(head.getBytes())).mod(BigInteger.valueOf(100000)).intValue();
        return head + String.format("%05d", check);
    }

    /** A version 3 CTF string (Base64), not bound to a device, with a password when one is given. */
    public static String ctf3(String serial, byte[] seed, int type, long death, String description, String password) throws Exception {
        byte[] encKey = sha256(new byte[0]);
        // An empty password adds no bytes to the key HMACs and leaves the flag in byte 1 at 0.
        byte[] pw = password.isEmpty() ? new byte[0] : password.getBytes();
        // Layout: 0 version, 1 password flag, 35–66 password check, 67–82 IV, 83–258 encrypted
        // block, 259–290 MAC; 259 + 32 = 291.
        byte[] raw = new byte[291];
        raw[0] = 3;
        raw[1] = (byte) (pw.length > 0 ? 1 : 0);
        // The IV is fixed by the serial: the first 16 bytes of its SHA-256.
        byte[] iv = Arrays.copyOf(sha256(serial.getBytes()), 16);
        System.arraycopy(hmac(encKey, "password".getBytes(), iv, pw), 0, raw, 35, 32);
        System.arraycopy(iv, 0, raw, 67, 16);
        // 176 bytes are 11 AES blocks, as CBC with NoPadding needs. With a 16-byte seed the
        // description starts at offset 64 and may take 112 bytes; a longer one overflows the
        // buffer.
        java.nio.ByteBuffer block = java.nio.ByteBuffer.allocate(176);
        block.put(Arrays.copyOf(serial.getBytes(), 16)).put(seed).put(new byte[] { 1, 4, 0, 8, (byte) type, 60 });
        block.putLong(0L).putLong(death).putLong(0L).putShort((short) 0).put(description.getBytes());
        Cipher cbc = Cipher.getInstance("AES/CBC/NoPadding");
        // The labels "password", "encrypt" and "mac" give three different keys from the same IV
        // and password; the AES key is the first 16 bytes of its HMAC.
        cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(hmac(encKey, "encrypt".getBytes(), iv, pw), 16), "AES"),
                new IvParameterSpec(iv));
        System.arraycopy(cbc.doFinal(block.array()), 0, raw, 83, 176);
        // The MAC covers bytes 0–258, everything before it.
        byte[] mac = hmac(hmac(encKey, "mac".getBytes(), iv, pw), Arrays.copyOf(raw, 259));
        System.arraycopy(mac, 0, raw, 259, 32);
        return java.util.Base64.getEncoder().encodeToString(raw);
    }

    /** AES CBC-MAC, zero IV and zero padding; the empty message gives the zero block. */
    static byte[] cbcMac(byte[] key, byte[] data) throws Exception {
        byte[] x = new byte[16];
        for (int off = 0; off < data.length; off += 16) {
            // A short last block XORs only the bytes it has, which is the same as zero padding.
            for (int i = 0; i < 16 && off + i < data.length; i++) {
                x[i] ^= data[off + i];
            }
            x = aes(Cipher.ENCRYPT_MODE, "AES/ECB/NoPadding", key, x);
        }
        return x;
    }

    /** A .sdtid file: header and token fields as name/value pairs, MACs and seed as the format says. */
    public static String sdtid(String[] header, String[] token, byte[] secret, String password, byte[] seed) throws Exception {
        // The serial is read from token[1], so token must begin with the SN pair.
        String sn = token[1];
        byte[] pw = cbcMac(new byte[16], password.getBytes("UTF-8"));
        byte[] batch = new byte[16];
        // secret must be at least 16 bytes; the batch key is secret XORed with the password's
        // CBC-MAC under a zero key.
        for (int i = 0; i < 16; i++) batch[i] = (byte) (secret[i] ^ pw[i]);
        Cipher ctr = Cipher.getInstance("AES/CTR/NoPadding");
        // The seed's key and IV each come from two chained CBC-MACs, first over a label, then over
        // the serial.
        ctr.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(cbcMac(cbcMac(batch, "Seed".getBytes()), sn.getBytes()), "AES"),
                new IvParameterSpec(cbcMac(cbcMac(batch, "SeedIV".getBytes()), sn.getBytes())));
        // Seed and Secret are appended before fields() runs, so the MACs cover them.
        String[] tkn = Arrays.copyOf(token, token.length + 2);
        tkn[token.length] = "Seed";
        tkn[token.length + 1] = java.util.Base64.getEncoder().encodeToString(ctr.doFinal(seed));
        String[] hdr = Arrays.copyOf(header, header.length + 2);
        hdr[header.length] = "Secret";
        hdr[header.length + 1] = java.util.Base64.getEncoder().encodeToString(secret);
        return "<?xml version=\"1.0\"?>\n<TKNBatch>\n<TKNHeader>" + fields(hdr, batch, "HeaderMAC")
                + "</TKNHeader>\n<TKN>" + fields(tkn, batch, "TokenMAC") + "</TKN>\n</TKNBatch>\n";
    }

    private static String fields(String[] pairs, byte[] batch, String macName) throws Exception {
        StringBuilder xml = new StringBuilder();
        StringBuilder text = new StringBuilder();
        // pairs holds name and value alternately; an odd length throws on the last pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2) {
            xml.append('<').append(pairs[i]).append('>').append(pairs[i + 1]).append("</").append(pairs[i]).append(">\n");
            text.append(pairs[i]).append('=').append(pairs[i + 1]).append('\n');
        }
        // The MAC is taken over the "name=value\n" lines, not the XML. Its key is a CBC-MAC of the
        // element name under the batch key.
        byte[] mac = cbcMac(cbcMac(batch, macName.getBytes()), text.toString().getBytes("UTF-8"));
        return xml.append('<').append(macName).append('>').append(java.util.Base64.getEncoder().encodeToString(mac))
                .append("</").append(macName).append('>').toString();
    }

    public static final byte[] SEED = { 1, 35, 69, 103, -119, -85, -51, -17, 16, 50, 84, 118, -104, -70, -36, -2 };

    /** Writes a .sdtid file for token 000111222333 ("Laptop", 8 digits, 60 s, PIN added to the code). */
    public static String sdtidFile(android.content.Context context, String password, boolean damaged) throws Exception {
        String xml = sdtid(
                new String[] { "Version", "0", "Origin", "test", "Dest", "phone", "Name", "batch-7", "DefBirth", "2020/01/01",
                        "DefDeath", "2035/12/31", "DefDigits", "8", "DefInterval", "60", "DefAlg", "1", "DefMode", "0",
                        "DefPinType", "0", "DefAddPIN", "1", "DefFormFactor", "20000001" },
                new String[] { "SN", "000111222333", "Nickname", "Laptop" }, "0123456789abcdef".getBytes(), password, SEED);
        // This edit comes after the MACs were made, so the TokenMAC no longer matches the
        // nickname.
        if (damaged) {
            xml = xml.replace("<Nickname>Laptop<", "<Nickname>Laptoq<");
        }
        // Always the same file in the app's files directory; each call overwrites it.
        java.io.File file = new java.io.File(context.getFilesDir(), "token.sdtid");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            out.write(xml.getBytes("UTF-8"));
        }
        return file.getPath();
    }

    /** Clears the process-wide singletons, as a new start of the app would find them. */
    public static void newProcess() throws Exception {
        // Each entry is a class name and a static field; f.set(null, …) works only on a static
        // field.
        String[][] singletons = {
                { "com.rsa.securidlib.TokenManager", "instance" },
                { "com.rsa.securidlib.android.database.TokenDatabase", "instance" },
                { "com.rsa.securidlib.android.database.AppSettingsStore", "instance" },
                { "com.rsa.securidlib.crypto.engine.CryptoEngine", "instance" },
                { "com.rsa.securidlib.crypto2.SecureBuffer", "cipher" },
                { "net.jalnero.junos.pulse.android.ui.RSASecurIDLibHelper", "m_instance" } };
        for (String[] s : singletons) {
            // A class or field that does not exist throws here and fails the caller.
            Field f = Class.forName(s[0]).getDeclaredField(s[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
    }
}
