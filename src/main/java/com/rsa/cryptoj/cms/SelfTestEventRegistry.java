/*
 * Holds a single process-wide self-test listener. Each setter replaces whatever was stored with an
 * adapter around the given listener, and getListener returns the stored one.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.SelfTestEvent;
import com.rsa.crypto.SelfTestEventListener;

public class SelfTestEventRegistry {
  private static SelfTestEventListener selfTestListener;
  
  public static void clearListener() {
    selfTestListener = null;
  }
  
	public static void setJsafeListener(com.rsa.jsafe.SelfTestEventListener listener) {
	  selfTestListener = new JsafeSelfTestListenerAdapter(listener);
	}
	
	public static void setCryptoListener(com.rsa.jsafe.crypto.SelfTestEventListener listener) {
	  selfTestListener = new CryptoSelfTestListenerAdapter(listener);
	}
	
	public static SelfTestEventListener getListener() {
	  // Both initializers are triggered on every call, before the listener slot is read.
	  com.rsa.jsafe.JsafeInitializer.ensureInitialized();
	  com.rsa.jsafe.crypto.CryptoInitializer.ensureInitialized();
		// With nothing stored, a fresh no-op listener is returned each time, so callers never get
		// null.
		if (selfTestListener == null)
		  return new NoOpSelfTestEventListener();
	  return selfTestListener;
	}
	
  static class NoOpSelfTestEventListener
		  implements SelfTestEventListener {

	  @Override
	  public void failed(SelfTestEvent event) {
	    // no op
	  }

	  @Override
	  public void finished(SelfTestEvent event) {
	    // no op
	  }

	  @Override
	  public void passed(SelfTestEvent event) {
	    // no op
	  }

	  @Override
	  public void started(SelfTestEvent event) {
	    // no op
	  }

	}
}
