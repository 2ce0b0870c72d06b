/*
 * Runnable that sends its stored map as the resume-session event through the shared
 * LoginControlEventEmitter each time it runs.
 */
package net.obralix;

import com.facebook.react.bridge.WritableMap;
import com.obralix.logincontroleventemitter.LoginControlEventEmitter;

class ResumeSessionEventTask implements Runnable {
    final WritableMap eventMap;

    ResumeSessionEventTask(PulseReactRootActivity activity, WritableMap eventMap) {
        this.eventMap = eventMap;
    }

    @Override
    public void run() {
      LoginControlEventEmitter.getInstance().sendEvent(
          "connectionActionEventResumeSession", this.eventMap);
    }
}
