package net.obralix.featureflags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.launchdarkly.sdk.LDValue;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.obralix.TestEnrollment;
import net.obralix.pws.ui.DpcApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.FlagService;

/**
 * The start's feature flags (DpcApplication.startBackgroundWork -> FeatureFlags.initialize): the app
 * version picks the flag environment from the version lists of the production environment, the
 * flags of that environment answer what the code asks, and a change the service streams is taken up.
 */
@RunWith(RobolectricTestRunner.class)
public class FeatureFlagsTest {
    /**
     * The release environment holds the version lists, and the flags for this app's version.
     */
    private final String release = Environment.release.getSdkKey();

    @After
    public void forgetFlags() {
        FlagService.reset();
    }

    @Test
    public void theVersionsEnvironmentAnswersAndStreamedChangesAreTakenUp() throws Exception {
        DpcApplication app = (DpcApplication) JunosApplication.getApplication();
        FlagService.set(release, "production-versions", LDValue.of("22.5.3r880012.1,22.6.1r899854.8"));
        FlagService.set(release, "ift-tls-zta", LDValue.of(true));
        // Set only in beta, so the assert below shows a beta flag does not reach this app.
        FlagService.set(Environment.beta.getSdkKey(), "tls-1-2-cert-auth", LDValue.of(true));
        // as at the start (a fresh client reads the flags it is given)
        FeatureFlags.INSTANCE.initialize();

        assertTrue(app.getIftTlsForZTAStatus());
        // a flag of another environment does not apply; a flag no environment holds gives its default
        assertEquals("TLS", app.getProtocolForSslContext());
        assertFalse(app.getUDIDStatus());

        // A change streamed after start; it arrives asynchronously, so it is awaited.
        FlagService.set(release, "tls-1-2-cert-auth", LDValue.of(true));
        TestEnrollment.await(() -> "TLSv1.2".equals(app.getProtocolForSslContext()));
    }
}
