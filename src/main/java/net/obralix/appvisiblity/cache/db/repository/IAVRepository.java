/*
 * Common contract for the repositories: single and batch add, update, remove and fetch all.
 */
package net.obralix.appvisiblity.cache.db.repository;

import java.util.List;

public interface IAVRepository<T> {
    void add(T obj);
    void add(Iterable<T> obj);
    void update(T updateObj);
    void remove(T deleteobj);
    List<T> getAll();
}
