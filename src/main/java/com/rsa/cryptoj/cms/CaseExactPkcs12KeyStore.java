/*
 * Overrides the base alias normalization so that each alias is kept exactly as given, letter case
 * included.
 */
package com.rsa.cryptoj.cms;

import java.util.List;

public class CaseExactPkcs12KeyStore extends Pkcs12KeyStore {
   public CaseExactPkcs12KeyStore(ProviderConfig config, List<ProviderMode> modes) {
      super(config, modes);
   }

   @Override
   protected String normalizeAlias(String alias) {
      return alias;
   }
}
