/*
 * The module contract for registering, downloading from a URL and entering a sandbox. Clients
 * learn the download's result through the two Client callbacks.
 */
package net.obralix.infra;

import android.content.Context;

public interface ISandboxUtils extends IDirectModule{
    interface Client extends IClient{
        void sandboxDownloaded();
        void sandboxDownloadFailed();
    }

    public void registerSandbox(Context context);
    public void downloadSandbox(Context context, String sandboxUrl);
    public void goToSandbox();
}
