/*
 * Declares the compliance monitor module, whose client interface adds no members.
 */
package net.obralix.modules.policy;

import net.obralix.infra.IClient;
import net.obralix.infra.IModule;

public interface IComplianceMonitor extends IModule {
  interface Client extends IClient {
  }
}
