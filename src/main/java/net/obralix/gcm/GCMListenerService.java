/*
 * Receives GCM downstream messages. It logs the sender and the bundle's "message" string, takes a
 * wake lock through the Android wrapper proxy, and then passes the string to
 * GcmImpl.dispatchMessage.
 */
package net.obralix.gcm;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

import net.obralix.infra.ModuleRegistry;
import net.obralix.infra.PSUtils;
import net.obralix.modules.proto.GcmImpl;
import net.obralix.modules.system.IAndroidWrapper;

import org.slf4j.Logger;

public class GCMListenerService extends GcmListenerService {
  private static Logger logger = PSUtils.getClassLogger();

	/**
	 * The proxy is resolved from ModuleRegistry when the service object is constructed, so it is
	 * ready before any message arrives.
	 */
	IAndroidWrapper mAndroid = ModuleRegistry.getProxy(this,
    IAndroidWrapper.class, null);

  @Override
  public void onMessageReceived(String from, Bundle data) {
  	
    super.onMessageReceived(null, null);
    // Bundle.getString returns null when the key is absent, and that null is passed on to
    // dispatchMessage as is.
    String message = data.getString("message");
    logger.debug("From: {}",from);
    logger.debug("Message: {}",message);
    // keep the device awake while the message is dispatched
    mAndroid.acquireWakeLock(10); 
    GcmImpl.dispatchMessage(message);
  }

}
