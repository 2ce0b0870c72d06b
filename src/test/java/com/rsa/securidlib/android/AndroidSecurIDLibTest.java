package com.rsa.securidlib.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import com.rsa.ctkip.exceptions.CtkipInvalidActivationCodeException;
import com.rsa.securidlib.TokenManager;
import com.rsa.securidlib.crypto2.SecureBuffer;
import com.rsa.securidlib.ctf.exceptions.CtfPasswordIncorrectException;
import com.rsa.securidlib.ctf.exceptions.CtfTypoChecksumException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;
import com.rsa.securidlib.tokenstorage.TokenMetadata;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import standin.CtkipServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // MainApplication does not start yet
public class AndroidSecurIDLibTest {
    private static final byte[] SEED = { 1, 35, 69, 103, -119, -85, -51, -17, 16, 50, 84, 118, -104, -70, -36, -2 };
    private Context context;
    private AndroidSecurIDLib lib;

    @Before
    public void setUp() throws Exception {
        SoftTokenTestData.newProcess();
        context = RuntimeEnvironment.getApplication();
        lib = new AndroidSecurIDLib(context);
    }

    private String sdtidFile(String password, boolean damaged) throws Exception {
        String xml = SoftTokenTestData.sdtid(
                new String[] { "Version", "0", "Origin", "test", "Dest", "phone", "Name", "batch-7", "DefBirth", "2020/01/01",
                        "DefDeath", "2035/12/31", "DefDigits", "8", "DefInterval", "60", "DefAlg", "1", "DefMode", "0",
                        "DefPinType", "0", "DefAddPIN", "1", "DefFormFactor", "20000001" },
                new String[] { "SN", "000111222333", "Nickname", "Laptop" }, "0123456789abcdef".getBytes(), password, SEED);
        if (damaged) {
            xml = xml.replace("<Nickname>Laptop<", "<Nickname>Laptoq<");
        }
        File file = new File(context.getFilesDir(), "token.sdtid");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(xml.getBytes("UTF-8"));
        }
        return file.getPath();
    }

    private static <T extends Exception> void assertThrows(Class<T> type, ThrowingRunnable r) throws Exception {
        try {
            r.run();
            fail("expected " + type.getSimpleName());
        } catch (Exception e) {
            if (!type.isInstance(e)) throw e;
        }
    }

    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    private TokenMetadata token(String serial) throws SecurIDLibException {
        for (Object o : Collections.list(lib.getTokenList())) {
            if (((TokenMetadata) o).getSerialNumber().equals(serial)) return (TokenMetadata) o;
        }
        return null;
    }

    @Test
    public void importsSdtidFileAndCtfString() throws Exception {
        assertEquals("000111222333", lib.importTokenFromFile(sdtidFile("secret", false), "secret".getBytes()));
        TokenMetadata t = token("000111222333");
        assertEquals("Laptop", t.getNickname());
        assertEquals(60, t.getInterval());
        assertEquals(8, t.getLength());
        assertEquals(33, t.getType());
        String ctf = SoftTokenTestData.ctf2("000123456789", 1 | 4 | 8, 13000, SEED, "pw1", "");
        assertEquals(81, ctf.length());
        assertEquals("000123456789", lib.importTokenFromCtf(ctf, "pw1".getBytes()));
        assertEquals(946684800000L + 13000 * 86400000L, token("000123456789").getExpirationDate());
    }

    @Test
    public void importsVersion3Ctf() throws Exception {
        String ctf = SoftTokenTestData.ctf3("000555666777", SEED, 32, 2000000000000L, "A token with a rather long description", "pw");
        assertEquals("000555666777", lib.importTokenFromCtf(ctf, "pw".getBytes()));
        TokenMetadata t = token("000555666777");
        assertEquals("A token with a rather long descr", t.getNickname());
        assertEquals(32, t.getType());
        assertEquals(2000000000000L, t.getExpirationDate());
        assertThrows(CtfPasswordIncorrectException.class, () -> lib.importTokenFromCtf(ctf, "px".getBytes()));
    }

    @Test
    public void refusesDamagedOrWrongPassword() throws Exception {
        assertThrows(TokenImportFailureException.class, () -> lib.importTokenFromFile(sdtidFile("secret", true), "secret".getBytes()));
        assertThrows(DecryptFailException.class, () -> lib.importTokenFromFile(sdtidFile("secret", false), "wrong".getBytes()));
        String ctf = SoftTokenTestData.ctf2("000123456789", 1 | 4 | 8, 13000, SEED, "pw1", "");
        char[] typo = ctf.toCharArray();
        typo[20] = typo[20] == '9' ? '0' : (char) (typo[20] + 1);
        assertThrows(CtfTypoChecksumException.class, () -> lib.importTokenFromCtf(new String(typo), "pw1".getBytes()));
        assertThrows(CtfPasswordIncorrectException.class, () -> lib.importTokenFromCtf(ctf, "pw2".getBytes()));
        assertEquals(0, Collections.list(lib.getTokenList()).size());
    }

    @Test
    public void importsByCtkip() throws Exception {
        try (CtkipServer server = new CtkipServer("4711-0815", "000987654321", "Work", "2033-06-30", 6, 30)) {
            assertThrows(CtkipInvalidActivationCodeException.class, () -> lib.importTokenFromCtkip(server.getUrl(), "1234", false));
            assertEquals("000987654321", lib.importTokenFromCtkip(server.getUrl(), "4711-0815", false));
        }
        TokenMetadata t = token("000987654321");
        assertEquals("Work", t.getNickname());
        assertEquals(30, t.getInterval());
        assertEquals(6, t.getLength());
        assertEquals(33, t.getType());
        assertEquals(2003702400000L, t.getExpirationDate());
    }

    @Test
    public void listRenameDeleteSeenByLaterStart() throws Exception {
        lib.importTokenFromCtf(SoftTokenTestData.ctf2("000000000001", 4 | 8, 13000, SEED, "", ""), new byte[0]);
        lib.importTokenFromCtf(SoftTokenTestData.ctf2("000000000002", 4 | 8, 13000, SEED, "", ""), new byte[0]);
        lib.setTokenNickname("000000000001", "  Home  ");
        lib.deleteToken("000000000002");
        SoftTokenTestData.newProcess();
        lib = new AndroidSecurIDLib(context);
        List<Object> tokens = Collections.list(lib.getTokenList());
        assertEquals(1, tokens.size());
        assertEquals("Home", ((TokenMetadata) tokens.get(0)).getNickname());
    }

    @Test
    public void otpAtTimeAndNext() throws Exception {
        lib.importTokenFromCtf(SoftTokenTestData.ctf2("000000000003", 4 | 8 | 16, 13000, SEED, "", ""), new byte[0]);
        TokenManager manager = TokenManager.getInstance();
        long t = 1800000000000L; // a minute boundary
        String code = manager.generateOtp("000000000003", new SecureBuffer(new byte[0]), t + 5000, false).getOtp();
        assertEquals(8, code.length());
        assertEquals(code, manager.generateOtp("000000000003", new SecureBuffer(new byte[0]), t + 59000, false).getOtp());
        String next = manager.generateOtp("000000000003", new SecureBuffer(new byte[0]), t + 5000, true).getOtp();
        assertEquals(next, manager.generateOtp("000000000003", new SecureBuffer(new byte[0]), t + 65000, false).getOtp());
        assertNotEquals(code, next);
        String withPin = manager.generateOtp("000000000003", new SecureBuffer("1234".getBytes()), t + 5000, false).getOtp();
        for (int i = 0; i < 8; i++) {
            int pin = i < 4 ? 0 : "1234".charAt(i - 4) - '0';
            assertEquals((code.charAt(i) - '0' + pin) % 10, withPin.charAt(i) - '0');
        }
        assertTrue(lib.getOtp("000000000003", "1234".getBytes()).getOtp().matches("[0-9]{8}"));
    }
}
