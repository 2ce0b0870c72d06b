/*
 * Module API for asking a server which application mode a URL and email belong to. A caller passes
 * a CheckProvisioningModeMsg to checkMode. The answer type, a ProvisioningModeResponseMsg holding
 * a mode, URLs or an error code, is what ProvisioningModeListener.onModeResponse receives. Both
 * messages carry a request number.
 */
package net.obralix.modules.proto;

import com.dorbeno.api.Msg;

import net.obralix.infra.ClientInterface;
import net.obralix.infra.ModuleApi;

import java.net.URL;

public interface ICheckProvisioningMode
    extends ModuleApi
{

    /**
     * Error kinds a response can carry in errorCode: not found, server failure or a bad URL.
     */
    enum ProvisioningError
    {
        NOT_FOUND_ERROR,
        SERVER_ERROR,
        URL_ERROR
    }

    enum ApplicationMode
    {
        UNKNOWN,
        PWS,
        VPN,
        MANAGED_CLIENT
    }

    /**
     * Its fields are private and have only getters, so within this class only the constructors
     * assign them.
     */
    class ProvisioningModeResponseMsg extends Msg
    {
        private ApplicationMode mode;

        private String realmUrl;

        private String apiUrl;

        private ProvisioningError errorCode;

        private int requestNumber;

        private String enrolmentUrl;

        private String loginUrl;

        /**
         * Leaves every field unset: references are null and requestNumber is 0.
         */
        public ProvisioningModeResponseMsg()
        {
        }

        /**
         * In this short form requestNumber stays 0, and enrolmentUrl and loginUrl stay null.
         */
        public ProvisioningModeResponseMsg(ApplicationMode mode, String realmUrl,
                                           String apiUrl, ProvisioningError errorCode)
        {
            this.mode = mode;
            this.realmUrl = realmUrl;
            this.apiUrl = apiUrl;
            this.errorCode = errorCode;
        }

        public ProvisioningModeResponseMsg(ApplicationMode mode, String realmUrl,
                                           String apiUrl, ProvisioningError errorCode,
                                           int requestNumber, String enrolmentUrl,
                                           String loginUrl)
        {
            this.mode = mode;
            this.realmUrl = realmUrl;
            this.apiUrl = apiUrl;
            this.errorCode = errorCode;
            this.requestNumber = requestNumber;
            this.enrolmentUrl = enrolmentUrl;
            this.loginUrl = loginUrl;
        }

        public int getRequestNumber()
        {
            return requestNumber;
        }

        public String getApiUrl()
        {
            return apiUrl;
        }

        public ApplicationMode getApplicationMode()
        {
            return mode;
        }

        public String getRealmUrl()
        {
            return realmUrl;
        }

        public ProvisioningError getErrorCode()
        {
            return errorCode;
        }

        public String getEnrolmentUrl()
        {
            return enrolmentUrl;
        }

        public String getLoginUrl()
        {
            return loginUrl;
        }
    }

    /**
     * Client-side callback interface, extending ClientInterface, for results of checkMode.
     */
    interface ProvisioningModeListener
        extends ClientInterface
    {
        void onModeResponse(ProvisioningModeResponseMsg msg);
    }

    class CheckProvisioningModeMsg extends Msg
    {
        private String email;

        /**
         * Stays Integer.MIN_VALUE unless the three-argument constructor sets it, unlike the
         * response's default of 0.
         */
        private int requestNumber = Integer.MIN_VALUE;

        /**
         * Public and mutable, unlike email and requestNumber, which only the constructors assign.
         */
        public URL url;

        public CheckProvisioningModeMsg()
        {
        }

        public CheckProvisioningModeMsg(URL url, String email)
        {
            this.url = url;
            this.email = email;
        }

        public CheckProvisioningModeMsg(URL url, String email, int requestNumber)
        {
            this.url = url;
            this.email = email;
            this.requestNumber = requestNumber;
        }

        public URL getUrl()
        {
            return url;
        }

        public String getEmail()
        {
            return email;
        }

        public int getRequestNumber() {
            return requestNumber;
        }
    }

    void checkMode(CheckProvisioningModeMsg msg);
}
