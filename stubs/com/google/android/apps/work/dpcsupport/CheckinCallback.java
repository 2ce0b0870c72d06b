/*
 * Stand-in for a class of the device-policy-controller support library (package dpcsupport), which no
 * registry serves; the library's other classes are in src/main/java. Written from its callers there.
 * Result of one step of preparing the working environment: success, failure with its reason, progress 0..1.
 */
package com.google.android.apps.work.dpcsupport;

public abstract class CheckinCallback {
  public enum CheckinFailure {
    FAILED_PRECONDITION,
    PLAY_STORE_NOT_FOUND,
    PLAY_STORE_OUTDATED,
    PLAY_SERVICES_NOT_FOUND,
    PLAY_SERVICES_OUTDATED,
    PLAY_SERVICES_UPDATE_CONNECTION_FAILED,
    PLAY_SERVICES_UPDATE_FAILED_TO_START,
    PLAY_SERVICES_UPDATE_REMOTE_FAILURE,
    PLAY_SERVICES_UPDATE_TIMEOUT,
    PLAY_SERVICES_SESSION_NOT_FOUND,
    PLAY_SERVICES_PACKAGE_UPDATE_FAILED,
    CHECKIN_TIMEOUT,
    CHECKIN_COMPLETE_BUT_NO_ANDROID_ID_FOUND,
    FAILED_TO_REMOVE_ENROLLER_ACCOUNT
  }

  public abstract void onSuccess();

  public abstract void onFailure(CheckinFailure failure);

  public void onProgress(float progress) {
  }
}
