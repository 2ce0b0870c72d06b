/*
 * Declares five sign-in event hooks; onResult pairs a canceled flag with a url, and onError pairs
 * an int code with a message.
 */
package net.jalnero.junos.pulse.android.controller;

public interface SignInCallback {
    void onStart();
    void onUrlLoaded(String url);
    void onResult(final boolean canceled, String url);
    void onCancel();
    void onError(int what, String msg);
}
