/*
 * Lists the two registration kinds, afw and sandbox.
 */
package net.obralix.modules.proto;

public
enum RegisterType {
    afw,
    sandbox,
}
