package net.jalnero.junos.pulse.android.provisioning;

public interface ProvisionCallback 
{
	/**
	 * Notifies the callback interface of provisioning step completion and result.
	 * @param 	type	the provisioning step that completed.
	 * @param	result	1: Success, any other value: Failure.
	 */
	public void onProvisionResult(int type, int result);
}
