/*
 * Empty marker interface: it declares no members, so implementing it adds only the type.
 */
package com.dorbeno.api;

public interface ProguardKeepClass {
}
