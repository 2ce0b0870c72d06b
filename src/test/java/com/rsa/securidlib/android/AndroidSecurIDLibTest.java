package com.rsa.securidlib.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import com.rsa.securidlib.ctf.exceptions.CtfPasswordIncorrectException;
import com.rsa.securidlib.ctf.exceptions.CtfTypoChecksumException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DuplicateTokenException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;
import com.rsa.securidlib.tokenstorage.TokenMetadata;
import java.util.Collections;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The library's errors on bad import data, and the version 3 CTF format the app's screens don't offer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // MainApplication does not start yet
public class AndroidSecurIDLibTest {
    private Context context;
    private AndroidSecurIDLib lib;

    @Before
    public void setUp() throws Exception {
        // Clears the static singletons before the library is built, so it does not reuse state a
        // previous test left in them.
        SoftTokenTestData.newProcess();
        context = RuntimeEnvironment.getApplication();
        lib = new AndroidSecurIDLib(context);
    }

    private interface Call {
        void run() throws Exception;
    }

    private static void assertThrows(Class<? extends Exception> type, Call call) throws Exception {
        try {
            call.run();
            // fail throws an AssertionError, which the catch below does not take, so a call that
            // throws nothing fails the test.
            fail("expected " + type.getSimpleName());
        } catch (Exception e) {
            // A different exception type is rethrown and fails the test as itself.
            if (!type.isInstance(e)) throw e;
        }
    }

    @Test
    public void refusesDamagedOrWrongPasswordOrExpired() throws Exception {
        assertThrows(TokenImportFailureException.class,
                () -> lib.importTokenFromFile(SoftTokenTestData.sdtidFile(context, "secret", true), "secret".getBytes()));
        assertThrows(DecryptFailException.class,
                () -> lib.importTokenFromFile(SoftTokenTestData.sdtidFile(context, "secret", false), "wrong".getBytes()));
        String ctf = SoftTokenTestData.ctf2("000123456789", 1 | 4 | 8, 13000, SoftTokenTestData.SEED, "pw1", "");
        char[] typo = ctf.toCharArray();
        // Changes one digit inside the payload digits; '9' wraps to '0' so the string stays all
        // digits and only the check digits disagree.
        typo[20] = typo[20] == '9' ? '0' : (char) (typo[20] + 1);
        assertThrows(CtfTypoChecksumException.class, () -> lib.importTokenFromCtf(new String(typo), "pw1".getBytes()));
        assertThrows(CtfPasswordIncorrectException.class, () -> lib.importTokenFromCtf(ctf, "pw2".getBytes()));
        String expired = SoftTokenTestData.ctf2("000123456780", 4 | 8, 100, SoftTokenTestData.SEED, "", "");
        assertThrows(ExpiredTokenException.class, () -> lib.importTokenFromCtf(expired, new byte[0]));
        // None of the refused imports left a token behind.
        assertEquals(0, Collections.list(lib.getTokenList()).size());
        lib.importTokenFromCtf(ctf, "pw1".getBytes());
        // The same serial again is refused even with the right password.
        assertThrows(DuplicateTokenException.class, () -> lib.importTokenFromCtf(ctf, "pw1".getBytes()));
    }

    @Test
    public void importsVersion3Ctf() throws Exception {
        String ctf = SoftTokenTestData.ctf3("000555666777", SoftTokenTestData.SEED, 32, 2000000000000L,
                "A token with a rather long description", "pw");
        assertEquals("000555666777", lib.importTokenFromCtf(ctf, "pw".getBytes()));
        TokenMetadata t = (TokenMetadata) lib.getTokenList().nextElement();
        // The 38-character description comes back cut to its first 32 characters.
        assertEquals("A token with a rather long descr", t.getNickname());
        assertEquals(32, t.getType());
        assertEquals(2000000000000L, t.getExpirationDate());
        // A wrong password is refused before the token is found to be a duplicate.
        assertThrows(CtfPasswordIncorrectException.class, () -> lib.importTokenFromCtf(ctf, "px".getBytes()));
    }
}
