package net.obralix.react;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.webkit.WebView;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import standin.GatewayServer;

/** Sign-in control, its view managers, the file and certificate pickers and soft tokens, as JS drives them. */
@RunWith(RobolectricTestRunner.class)
public class SignInAndFilesTest {

    @Test
    public void signInControlAndLoginViewStartSignIn() throws Exception {
        try (GatewayServer gateway = new GatewayServer("ann", "secret").start()) {
            Bridge ui = new Bridge();
            ConnectivityManager cm = (ConnectivityManager) ui.screen.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
            Shadows.shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), internet);
            ui.call("ConnectionControl.addConnection", JavaOnlyMap.of("serverURL", gateway.getUrl(),
                    "connectionName", "Office", "userName", "ann", "connectionType", "1", "selectedCert", new JavaOnlyMap()));
            assertEquals("reject: 103 ", ui.call("LoginControl.connect", "Nowhere"));
            assertEquals("resolve: 100", ui.call("LoginControl.connect", "Office"));
            // the sign-in view: JS renders the WebLoginView with shouldStartLogin set
            WebView web = (WebView) ui.viewManagers.get(0).createView(1, new ThemedReactContext(ui.js.context, ui.screen),
                    new ReactStylesDiffMap(JavaOnlyMap.of("shouldStartLogin", true)), null, null);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            String loaded = String.valueOf(Shadows.shadowOf(web).getLastLoadedUrl());
            assertTrue(loaded + " " + ui.js.events, loaded.startsWith(gateway.getUrl()));
            assertTrue(ui.js.events.toString(), ui.js.events.get(0).startsWith("LoginEventShowOrHideLoaderView {localizedMessage="));
            assertEquals("resolve: true", ui.call("LoginControl.checkRootCAInstalled"));
            // no credentials were entered yet, so there are none to save
            assertEquals("reject: 103 ", ui.call("LoginControl.saveUserCredential", 0));
            assertEquals("reject: 103 ", ui.call("LoginControl.cancel", "Nowhere"));
            assertEquals("resolve: 100", ui.call("LoginControl.cancel", "Office"));
            assertEquals("resolve: 100", ui.call("LoginControl.disconnect", "Office"));
        }
    }

    @Test
    public void certificateAndKeyPickersAndTheKeyStoreChoice() throws Exception {
        Bridge ui = new Bridge();
        Shadows.shadowOf(ui.screen.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        ResolveInfo documents = new ResolveInfo();
        documents.activityInfo = new ActivityInfo();
        documents.activityInfo.packageName = "com.android.documentsui";
        documents.activityInfo.name = "com.android.documentsui.picker.PickActivity";
        documents.activityInfo.applicationInfo = new ApplicationInfo();
        documents.activityInfo.applicationInfo.packageName = "com.android.documentsui";
        Shadows.shadowOf(ui.screen.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/*"), documents);
        // the key picker: a document the user picks is copied into the app when its name fits the kind
        java.io.File download = new java.io.File(ui.screen.getCacheDir(), "client.key.pem");
        java.nio.file.Files.write(download.toPath(), "-----BEGIN PRIVATE KEY-----".getBytes());
        android.net.Uri picked = androidx.core.content.FileProvider.getUriForFile(ui.screen, "net.obralix.fileprovider", download);
        Shadows.shadowOf(ui.screen.getContentResolver()).registerInputStreamSupplier(picked,
                () -> new java.io.ByteArrayInputStream("-----BEGIN PRIVATE KEY-----".getBytes()));
        JsSide.Result keyPath = ui.js.call(ui.modules, "ConnectionControl.getCertificateKeyPath");
        Intent chooser = Shadows.shadowOf(ui.screen).getNextStartedActivity();
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        ui.js.context.onActivityResult(ui.screen, 41111, Activity.RESULT_OK, new Intent().setData(picked));
        String copy = Bridge.await(keyPath).replace("resolve: ", "");
        assertTrue(copy, copy.endsWith("/CertCache/client.key.pem"));
        assertEquals("-----BEGIN PRIVATE KEY-----", new String(java.nio.file.Files.readAllBytes(new java.io.File(copy).toPath())));
        java.io.File notes = new java.io.File(ui.screen.getCacheDir(), "notes.txt");
        java.nio.file.Files.write(notes.toPath(), "x".getBytes());
        keyPath = ui.js.call(ui.modules, "ConnectionControl.getCertificateKeyPath");
        Shadows.shadowOf(ui.screen).getNextStartedActivity();
        ui.js.context.onActivityResult(ui.screen, 41111, Activity.RESULT_OK, new Intent().setData(
                androidx.core.content.FileProvider.getUriForFile(ui.screen, "net.obralix.fileprovider", notes)));
        assertEquals("reject: CONNECTION_ERROR_GENERALERROR ", Bridge.await(keyPath));

        // the certificate picker: the user backs out
        JsSide.Result path = ui.js.call(ui.modules, "ConnectionControl.getCertificatePath");
        assertEquals(Intent.ACTION_CHOOSER, Shadows.shadowOf(ui.screen).getNextStartedActivity().getAction());
        ui.js.context.onActivityResult(ui.screen, 41111, Activity.RESULT_CANCELED, null);
        assertEquals("reject: CONNECTION_ERROR_GENERALERROR usercancel", path.get());

        // the key store's chooser, with the certificate JS names preselected; the user picks one
        JsSide.Result alias = ui.js.call(ui.modules, "ConnectionControl.verifyOrChooseFromKeyStore", "Laptop");
        Intent keyChain = Shadows.shadowOf(ui.screen).getNextStartedActivity();
        assertEquals("Laptop", keyChain.getStringExtra("alias"));
        Object callback = Class.forName("android.security.IKeyChainAliasCallback$Stub")
                .getMethod("asInterface", android.os.IBinder.class).invoke(null, keyChain.getExtras().getBinder("response"));
        callback.getClass().getMethod("alias", String.class).invoke(callback, "Laptop 2");
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("resolve: Laptop 2", alias.get());
    }

    @Test
    public void softTokensFromCtkipFileAndCtfAreListedAndDeleted() throws Exception {
        Bridge ui = new Bridge();
        try (standin.CtkipServer server = new standin.CtkipServer("4711-0815", "000987654321", "Work", "2033-06-30", 6, 30, true)) {
            assertEquals("resolve: false", ui.call("ConnectionControl.importTokenFromCTKIP", JavaOnlyMap.of("nickName", "Mine",
                    "rsaConstantCTKipUrl", server.getUrl(), "rsaConstantCTKipActivationCode", "1234", "allowUntrustedServerCert", true)));
            assertEquals("resolve: true", ui.call("ConnectionControl.importTokenFromCTKIP", JavaOnlyMap.of("nickName", "Mine",
                    "rsaConstantCTKipUrl", server.getUrl(), "rsaConstantCTKipActivationCode", "4711-0815", "allowUntrustedServerCert", true)));
        }
        String file = com.rsa.securidlib.android.SoftTokenTestData.sdtidFile(ui.screen, "secret", false);
        assertEquals("resolve: true", ui.call("ConnectionControl.importTokenFromFile",
                JavaOnlyMap.of("nickName", "Laptop", "filePath", file, "password", "secret")));
        String ctf = com.rsa.securidlib.android.SoftTokenTestData.ctf2("000123456789", 1 | 4 | 8, 13000,
                com.rsa.securidlib.android.SoftTokenTestData.SEED, "pw1", "");
        assertEquals("resolve: false", ui.call("ConnectionControl.importTokenFromCTF",
                JavaOnlyMap.of("nickName", "Phone", "ctf", ctf, "password", "wrong")));
        assertEquals("resolve: true", ui.call("ConnectionControl.importTokenFromCTF",
                JavaOnlyMap.of("nickName", "Phone", "ctf", ctf, "password", "pw1")));
        assertEquals("resolve: {tokens=[Mine, Laptop, Phone]}", ui.call("ConnectionControl.getSoftTokenList"));
        assertEquals("resolve: true", ui.call("ConnectionControl.deleteSoftToken", "Mine"));
        assertEquals("resolve: false", ui.call("ConnectionControl.deleteSoftToken", "Mine"));
        assertEquals("resolve: {tokens=[Laptop, Phone]}", ui.call("ConnectionControl.getSoftTokenList"));
    }
}
