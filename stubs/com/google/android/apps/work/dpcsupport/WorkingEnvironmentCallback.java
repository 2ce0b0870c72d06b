/*
 * Stand-in for a class of the device-policy-controller support library (package dpcsupport), which no
 * registry serves; the library's other classes are in src/main/java. Written from its callers there.
 * The callback of AndroidForWorkAccountSupport.ensureWorkingEnvironment: the whole preparation's result.
 */
package com.google.android.apps.work.dpcsupport;

public abstract class WorkingEnvironmentCallback extends CheckinCallback {
}
