package com.obsaren.utils;

import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.Map;

/**
 * Small utilities for working with Guava classes
 */
public class GuavaUtils
{
  /**
   * Convert empty collections to null
   * @param c the collection
   * @return {@code null} if the collection is empty, otherwise the collection
   */
  public static <T extends Collection<?>> T emptyToNull(final T c)
  {
    // A null argument also gives null, so callers need one null check instead of testing for both
    // null and empty.
    return (c == null || c.isEmpty()) ? null : c;
  }

  /**
   * Convert empty maps to null
   * @param m the map
   * @return {@code null} if the map is empty, otherwise the map
   */
  public static <T, U> Map<T, U> emptyToNull(final Map<T, U> m)
  {
    return (m == null || m.isEmpty()) ? null : m;
  }

  /**
   * Convert empty multimaps to null
   * @param m the multimap
   * @return {@code null} if the multimap is empty, otherwise the multimap
   */
  public static <T, U> Multimap<T, U> emptyToNull(final Multimap<T, U> m)
  {
    // Same rule as the collection and map forms: a null or an empty multimap both give null.
    return (m == null || m.isEmpty()) ? null : m;
  }

}
