/*
 * Stand-in for firebase-jobdispatcher's JobParameters (the library is not served by any registry):
 * what a dispatched job carries, its extras.
 */
package com.firebase.jobdispatcher;

import android.os.Bundle;

public interface JobParameters {
    Bundle getExtras();
}
