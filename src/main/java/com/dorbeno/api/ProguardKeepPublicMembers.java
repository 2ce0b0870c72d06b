package com.dorbeno.api;

/**
 * Marker for classes whose public members are kept by Proguard.
 */
public interface ProguardKeepPublicMembers {
}
