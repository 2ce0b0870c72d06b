/*
 * Common view of a store entry: creation date, key identifier (possibly null), alias.
 */
package com.rsa.cryptoj.cms;

import java.util.Date;

public interface KeyStoreEntry {
   Date getDate();

   KeyIdentifier getKeyId();

   String getAlias();
}
