/*
 * Android service for the workspace module: it obtains the WorkspaceImpl instance and passes it to
 * setModule in onCreate, after the base onCreate.
 */
package net.obralix.modules.workspace;

import net.obralix.infra.BaseAndroidService;
import net.obralix.infra.ModuleBinding;

@ModuleBinding(value = IWorkspace.class, client = IWorkspace.Client.class)
public class WorkspaceService extends BaseAndroidService {

  WorkspaceImpl impl = WorkspaceImpl.getInstance(this);

  @Override
  public void onCreate() {
    super.onCreate();
    setModule(impl);
  }

}
