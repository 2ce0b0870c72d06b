/*
 * Empty marker interface that tags each DAO with its row model type.
 */
package net.obralix.appvisibility.storage.dao;

public interface Dao<T> {

}
