/*
 * Checked exception that carries a numeric error code and message, built either from a Play
 * services Status or from explicit values, with the text "Error: code: message".
 */
package net.obralix.modules.safetynet;

import com.google.android.gms.common.api.Status;

public class AttestationFailedException extends Exception {
        private int mErrorcode;

        private String mErrorMessage;

        /**
         * Copies code and message out of the Status so callers can read them later.
         */
        public AttestationFailedException(Status status) {

            super("Error: " + status.getStatusCode() + ": "
                    + status.getStatusMessage());
            mErrorcode = status.getStatusCode();
            mErrorMessage = status.getStatusMessage();
        }


        public AttestationFailedException(int status, String message) {

            super("Error: " + status + ": "
                    + message);
            mErrorcode = status;
            mErrorMessage = message;
        }
        public int getmErrorcode() {
            return mErrorcode;
        }

        public String getmErrorMessage() {
            return mErrorMessage;
        }


}
