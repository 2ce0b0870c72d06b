package net.jalnero.junos.pulse.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import com.rsa.securidlib.TokenManager;
import com.rsa.securidlib.android.SoftTokenTestData;
import com.rsa.securidlib.crypto2.SecureBuffer;
import com.rsa.securidlib.tokenstorage.TokenMetadata;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import standin.CtkipServer;

/** The soft-token jobs through RSASecurIDLibHelper, as the app's screens and the VPN profiles call it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // MainApplication does not start yet
public class RSASecurIDLibHelperTest {
    private Context context;
    private RSASecurIDLibHelper helper;

    @Before
    public void setUp() throws Exception {
        SoftTokenTestData.newProcess();
        context = RuntimeEnvironment.getApplication();
        helper = RSASecurIDLibHelper.getInstance(context);
    }

    private static String ctf(String serial, int flags) throws Exception {
        return SoftTokenTestData.ctf2(serial, flags, 13000, SoftTokenTestData.SEED, "", "");
    }

    @Test
    public void importsSdtidFileAndCtfString() throws Exception {
        assertEquals("000111222333", helper.importTokenFromFile(SoftTokenTestData.sdtidFile(context, "secret", false), "secret"));
        TokenMetadata t = helper.getTokenMetadata("Laptop");
        assertEquals("000111222333", t.getSerialNumber());
        assertEquals(60, t.getInterval());
        assertEquals(8, t.getLength());
        assertEquals(33, t.getType());
        assertEquals(2082672000000L, t.getExpirationDate()); // 2035/12/31
        String ctf = SoftTokenTestData.ctf2("000123456789", 1 | 4 | 8, 13000, SoftTokenTestData.SEED, "pw1", "");
        assertEquals(81, ctf.length());
        assertEquals("000123456789", helper.importTokenFromCTF(ctf, "pw1"));
        assertEquals(946684800000L + 13000 * 86400000L, helper.getTokenMetadata("000123456789").getExpirationDate());
        assertNull(helper.importTokenFromFile(SoftTokenTestData.sdtidFile(context, "secret", true), "secret"));
        assertEquals(Arrays.asList("000111222333", "000123456789"), helper.getTokenSNList());
    }

    @Test
    public void importsSdtidFileWithoutPassword() throws Exception {
        assertEquals("000111222333", helper.importTokenFromFile(SoftTokenTestData.sdtidFile(context, "", false), null));
    }

    @Test
    public void importsByCtkip() throws Exception {
        try (CtkipServer server = new CtkipServer("4711-0815", "000987654321", "Work", "2033-06-30", 6, 30, true)) {
            assertNull(helper.importTokenFromCTKIP(server.getUrl(), "1234", true));
            // the server's self-signed certificate is refused unless untrusted certificates are allowed
            assertNull(helper.importTokenFromCTKIP(server.getUrl(), "4711-0815", false));
            assertEquals("000987654321", helper.importTokenFromCTKIP(server.getUrl(), "4711-0815", true));
        }
        TokenMetadata t = helper.getTokenMetadata("Work");
        assertEquals("000987654321", t.getSerialNumber());
        assertEquals(30, t.getInterval());
        assertEquals(6, t.getLength());
        assertEquals(33, t.getType());
        assertEquals(2003702400000L, t.getExpirationDate()); // 2033-06-30
    }

    @Test
    public void listRenameDeleteSeenByLaterStart() throws Exception {
        helper.importTokenFromCTF(ctf("000000000001", 4 | 8), "");
        helper.importTokenFromCTF(ctf("000000000002", 4 | 8), "");
        assertEquals(Arrays.asList("000000000001", "000000000002"), helper.getTokenNicknameList());
        assertEquals(true, helper.renameToken("000000000001", "  Home  "));
        assertEquals(false, helper.isNicknameOK("home", true));
        assertEquals(true, helper.deleteToken("000000000002"));
        assertEquals(false, helper.deleteToken("000000000002"));
        SoftTokenTestData.newProcess();
        helper = RSASecurIDLibHelper.getInstance(context);
        assertEquals(Arrays.asList("Home"), helper.getTokenNicknameList());
        assertEquals("000000000001", helper.getTokenNumberFromNickname("Home"));
    }

    @Test
    public void tokenCodeAtTimeAndNext() throws Exception {
        helper.importTokenFromCTF(ctf("000000000003", 4 | 8 | 16), "");
        TokenManager manager = TokenManager.getInstance();
        long t = 1800000000000L; // a minute boundary
        String code = manager.generateOtp("000000000003", new SecureBuffer(new byte[0]), t + 5000, false).getOtp();
        assertEquals(code, manager.generateOtp("000000000003", new SecureBuffer(new byte[0]), t + 59000, false).getOtp());
        String next = manager.generateOtp("000000000003", new SecureBuffer(new byte[0]), t + 5000, true).getOtp();
        assertEquals(next, manager.generateOtp("000000000003", new SecureBuffer(new byte[0]), t + 65000, false).getOtp());
        assertNotEquals(code, next);
        // PIN added to the code digit by digit (token type 33), as the sign-in page then sends it alone
        String withPin = manager.generateOtp("000000000003", new SecureBuffer("1234".getBytes()), t + 5000, false).getOtp();
        for (int i = 0; i < 8; i++) {
            int pin = i < 4 ? 0 : "1234".charAt(i - 4) - '0';
            assertEquals((code.charAt(i) - '0' + pin) % 10, withPin.charAt(i) - '0');
        }
        long now = System.currentTimeMillis();
        String current = helper.getTokenCode("000000000003", "").getOtp();
        String following = helper.getNextTokenCode("000000000003", "").getOtp();
        if (System.currentTimeMillis() / 60000 == now / 60000) {
            assertEquals(manager.generateOtp("000000000003", new SecureBuffer(new byte[0]), now, false).getOtp(), current);
            assertEquals(manager.generateOtp("000000000003", new SecureBuffer(new byte[0]), now + 60000, false).getOtp(), following);
        }
    }
}
