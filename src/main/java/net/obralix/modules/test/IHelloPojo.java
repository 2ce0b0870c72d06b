/*
 * Adds nothing to IHello; HelloPojoImpl implements it.
 */
package net.obralix.modules.test;

public interface IHelloPojo extends IHello {
}
