/*
 * Defines the string keys and values that the host application's modules share as Java constants,
 * and a React Native bridge module named "Constants" whose exported constants and string maps come
 * from native code. Callers obtain an instance through getInstance, which caches the object that
 * create obtains from the native CppProxy.create. CppProxy holds a nonzero native handle and
 * implements all three abstract methods by passing that handle to a matching native function.
 * React Native's no-argument getConstants() is routed to constantsToExport, so the exported map is
 * built natively on each call. CppProxy frees its native object once, through
 * _djinni_private_destroy, which can be called directly and is also called from finalize.
 */
package com.obralix.constantsapiservice;

import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The Constants group of APIs include the constants used by different modules in
 * the host application.
 * Constants/Enums are exported via 'Constants' Native Module
 */
public abstract class ConstantsApiService extends ReactContextBaseJavaModule {

  /**
   * Holds the object handed out by getInstance. It stays null until the first successful call, and
   * being static it is shared by every caller that loads this class, so all of them see one
   * native-backed object.
   */
  private static ConstantsApiService constantsApiService = null;

  /**
   * Every constant here is a plain String, so matching with equals is exact and case-sensitive.
   * Renaming a Java field does not change what any consumer of the value sees. Editing the quoted
   * text changes the key itself.
   */
  public static final String K_APPMANAGER_DATA = "appManagerDataCts";

  /* Login Controller Error Codes */
  public static final String K_LOGIN_ACTION = "loginAction";
  /**
   * Both code values begin with K_LOGIN_ACTION's text "loginAction", so startsWith(K_LOGIN_ACTION)
   * matches either of them, while equals matches only the exact code.
   */
  public static final String K_LOGIN_ACTION_IN_PROGRESS = "loginActionInProgress";
  public static final String K_LOGIN_ACTION_NOT_CONTROLLABLE = "loginActionConnectionNotControllable";


  /* Login Controller */
  public static final String K_LOGIN = "login";
  /**
   * The login event values are capitalised, unlike the camelCase keys around them. Capitalisation
   * is part of the value, so "loginEventCompleted" does not equal K_LOGIN_EVENT_COMPLETED.
   */
  public static final String K_LOGIN_EVENTS = "LoginControlEvents";
  public static final String K_LOGIN_EVENT_UPDATE_CURRENTURL = "LoginEventUpdateCurrentURL";
  /**
   * The value starts lowercase, although the event value just above it starts uppercase.
   */
  public static final String K_LOGIN_CURRENTURL = "loginCurrentURL";
  public static final String K_LOGIN_EVENT_PRESENT_CERT_TRUST_FAILED_ALERT = "LoginEventPresentCertTrustFailedAlert";
  public static final String K_LOGIN_EVENT_PRESENT_USERCREDENTIAL_SAVE_ALERT = "LoginEventPresentUserCredentialSaveAlert";
  public static final String K_LOGIN_EVENT_COMPLETED = "LoginEventCompleted";
  public static final String K_LOGIN_EVENT_PRESENT_UNTRUSTED_CERT_WARNING_ALERT = "LoginEventPresentUntrustedCertWarningAlert";
  public static final String K_LOGIN_EVENT_SHOWORHIDELOADERVIEW = "LoginEventShowOrHideLoaderView";
  public static final String K_LOGIN_EVENT_SESSION_ENDED = "LoginEventSessionEnded";

  /**
   * Capitalised like the login event values, not like the camelCase option keys that follow.
   */
  public static final String K_SESSION_EXPIRED_ERROR_MSG = "SessionExpiredErrorMessage";


  public static final String K_EXISTING_CONNECTION_NAME = "existingConnectionName";
  public static final String K_GENERAL_OPTIONS = "generalOptions";
  /**
   * The YesOrOk and NoOrCancel values share the "generalOptions" prefix of K_GENERAL_OPTIONS, and
   * the three credential-save values below share the "credentialSaveOptions" prefix. A prefix test
   * on one group therefore never matches the other.
   */
  public static final String K_GENERAL_OPTIONS_YESOROK = "generalOptionsYesOrOk";
  public static final String K_GENERAL_OPTIONS_NOORCANCEL = "generalOptionsNoOrCancel";
  public static final String K_CREDENTIAL_SAVE_OPTIONS = "credentialSaveOptions";
  public static final String K_CREDENTIAL_SAVE_OPTIONS_YES = "credentialSaveOptionsYes";
  public static final String K_CREDENTIAL_SAVE_OPTIONS_NOTNOW = "credentialSaveOptionsNotNow";
  public static final String K_CREDENTIAL_SAVE_OPTIONS_DONOTASKMEAGAIN = "credentialSaveOptionsDoNotAskMeAgain";
  public static final String K_ALLOW_UNTRUSTED_SERVER_CERT = "allowUntrustedServerCert";


  /* Connection Object Keys  */

  public static final String K_CONNECTION_DATA                                    = "connectionDataCts";
  /**
   * Connection keys mostly read "connection" plus a suffix, but several do not, such as serverURL,
   * realm, role, password, selectedCert, certName, userName, authMethod, certFingerprint and the
   * certificateData values. The prefix alone cannot tell connection keys from other keys.
   */
  public static final String K_CONNECTION_IS_ZTA                                  = "connectionIsZta";
  public static final String K_CONNECTION_IS_DUMMY_ZTA_URL                        = "connectionIsDummyZTAUrl";
  public static final String K_CONNECTION_ENROLL_URL                              = "connectionEnrollURL";
  public static final String K_CONNECTION_TYPE                                    = "connectionType";
  public static final String K_CONNECTION_TYPES                                   = "connectionTypes";
  /**
   * These two values are display-style labels containing spaces and parentheses rather than
   * camelCase keys. Comparisons must match them in full, spaces included.
   */
  public static final String K_CONNECTION_TYPE_ZTA                                = "Zero Trust Access";
  public static final String K_CONNECTION_TYPE_CLASSICVPN                         = "Policy Secure (UAC) or Connect Secure (VPN)";
  public static final String K_CONNECTION_STATE                                   = "connectionState";
  public static final String K_CONNECTION_SUB_STATE                               = "connectionSubState";
  public static final String K_CONNECTION_NAME                                    = "connectionName";
  public static final String K_CONNECTION_SERVER_URL                              = "serverURL";
  public static final String K_CONNECTION_CONNECTION_SOURCE                       = "connectionConnectionSource";
  public static final String K_CONNECTION_SOURCE_TYPE                             = "connectionSourceType";
  public static final String K_CONNECTION_STATUS                                  = "connectionStatus";
  public static final String K_CONNECTION_IPV4_ADD                                = "connectionIPv4Add";
  public static final String K_CONNECTION_IPV6_ADD                                = "connectionIPv6Add";
  public static final String K_CONNECTION_ASSIGNED_IP                             = "connectionAssignedIp";
  public static final String K_CONNECTION_NETWORK_TYPE                            = "connectionNetworkType";
  public static final String K_CONNECTION_OWNER                                   = "connectionOwner";
  /**
   * Status values come in two spellings: some carry a "status" prefix (statusIdle, statusFailed),
   * others are bare words (connecting, connected, disconnected, invalid, disconnecting,
   * contacting, authenticating, reasserting). For example, equals("statusConnected") matches
   * nothing here, because K_CONNECTION_STATUS_CONNECTED is "connected".
   */
  public static final String K_CONNECTION_STATUS_IDLE                             = "statusIdle";
  public static final String K_CONNECTION_STATUS_MONITORING                       = "statusMonitoring";
  public static final String K_CONNECTION_STATUS_CONNECTING                       = "connecting";
  public static final String K_CONNECTION_STATUS_CONNECTED                        = "connected";
  public static final String K_CONNECTION_STATUS_DISCONNECTED                     = "disconnected";
  public static final String K_CONNECTION_STATUS_INVALID                          = "invalid";
  public static final String K_CONNECTION_STATUS_CANCELLED                        = "statusCancelled";
  public static final String K_CONNECTION_STATUS_CONNECTED_ERRORS                 = "statusConnectedErrors";
  public static final String K_CONNECTION_STATUS_FAILED                           = "statusFailed";
  public static final String K_CONNECTION_STATUS_RECONNECTING                     = "statusReconnecting";
  public static final String K_CONNECTION_STATUS_SUSPENDING                       = "statusSuspending";
  public static final String K_CONNECTION_STATUS_SUSPENDED                        = "statusSuspended";
  public static final String K_CONNECTION_STATUS_NO_INTERNET                      = "statusNoInternet";
  public static final String K_CONNECTION_STATUS_DISCONNECTING                    = "disconnecting";
  public static final String K_CONNECTION_STATUS_CONTACTING                       = "contacting";
  public static final String K_CONNECTION_STATUS_AUTHENTICATING                   = "authenticating";
  public static final String K_CONNECTION_STATUS_REASSERTING                      = "reasserting";
  /**
   * Differs from K_CONNECTION_STATUS_CONNECTED_ERRORS ("statusConnectedErrors") only by the ZTA
   * infix. Code that handles both must test each value separately.
   */
  public static final String K_CONNECTION_STATUS_ZTA_CONNECTED_ERRORS             = "statusZTAConnectedErrors";
  public static final String K_CONNECTION_ERROR_CODE                              = "connectionErrorCode";
  public static final String K_CONNECTION_ERROR_SHORT_MSG                         = "connectionErrorShortMsg";
  public static final String K_CONNECTION_ERROR_LONG_MSG                          = "connectionErrorLongMsg";
  public static final String K_CONNECTION_BOOKMARK_DETAILS                        = "connectionBookmarkDetails";
  public static final String K_CONNECTION_ISENABLE                                = "connectionIsEnable";
  public static final String K_CONNECTION_ISEDITABLE                              = "connectionIsEditable";
  public static final String K_CONNECTION_IS_WEB_ENABLED                          = "connectionIsWebEnabled";
  public static final String K_CONNECTION_EMAIL_DETAILS                           = "connectionEmailDetails";
  public static final String K_CONNECTION_MATCH_DOMAIN                            = "connectionMatchDomain";
  public static final String K_CONNECTION_RECEIVED_DATA                           = "connectionReceivedData";
  public static final String K_CONNECTION_SENT_DATA                               = "connectionSentData";
  public static final String K_CONNECTION_TOTAL_SESSION_DURATION                  = "connectionTotalSessionDuration";
  /**
   * These two keys lack the "connection" prefix. K_CONNECTION_ON_DEMAND_RULES ("onDemandRules") is
   * also a different string from K_ONDEMAND_CONFIG_RULES ("onDemandConfigRules") further down, so
   * the two cannot stand in for each other.
   */
  public static final String K_CONNECTION_ON_DEMAND_ENABLED                       = "onDemandEnabled";
  public static final String K_CONNECTION_ON_DEMAND_RULES                         = "onDemandRules";
  public static final String K_CONNECTION_DOWNLOAD_HOST                           = "connectionDownloadHost";
  public static final String K_CONNECTION_DOWNLOAD_TIME                           = "connectionDownloadTime";
  public static final String K_CONNECTION_TUNNEL_TYPE                             = "connectionTunnelType";
  public static final String K_CONNECTION_UILESS_VPN_CONNECT                      = "connectionUilessVpnConnect";
  public static final String K_CONNECTION_VPN_TYPE                                = "connectionVpnType";
  public static final String K_CONNECTION_REALM                                   = "realm";
  public static final String K_CONNECTION_ROLE                                    = "role";
  /**
   * "password" here and K_AUTH_METHOD_TYPE_PASSWORD's "Password" differ only in the case of the
   * first letter. equals tells them apart; equalsIgnoreCase does not.
   */
  public static final String K_CONNECTION_PASSWORD                                = "password";
  public static final String K_CONNECTION_ELAPSED_TIME                            = "connectionElapsedTime";
  public static final String K_CONNECTION_REMEDIATION_INFO                        = "connectionRemediationInfo";
  public static final String K_CONNECTION_COMPLIANCE_INFO                         = "connectionComplianceInfo";
  public static final String K_CONNECTION_IDENTIFIER                              = "connectionIdentifier";
  public static final String K_CONNECTION_SELECTED_CERT                           = "selectedCert";
  /**
   * This value, the key path below and K_CONNECTION_CERTIFICATE_KEY_ALIAS all begin with
   * "certificateData". A startsWith test on "certificateDataKey" matches both the key path and the
   * key alias.
   */
  public static final String K_CONNECTION_CERTIFICATE_PATH                        = "certificateDataPath";
  public static final String K_CONNECTION_CERTIFICATE_KEY_PATH                    = "certificateDataKeyPath";
  public static final String K_CONNECTION_CERT_FINGERPRINT                        = "certFingerprint";
  public static final String K_CONNECTION_PER_APP_VPN_RULESETS                    = "connectionPerAppVpnRuleSets";
  public static final String K_CONNECTION_ADV_CONN_DETAILS                        = "connectionAdvConnDetails";
  public static final String K_CONNECTION_SOURCE_TYPES                            = "connectionSourceTypes";
  public static final String K_CONNECTION_SOURCE_TYPES_MDM                        = "connectionSourceTypesMdm";
  public static final String K_CONNECTION_SOURCE_TYPES_USER                       = "connectionSourceTypesUser";
  public static final String K_CONNECTION_SOFT_TOKEN_SERIAL_NUM                   = "connectionSoftTokenSerialNum";
  public static final String K_CONNECTION_EXECUTABLE_MATCH                        = "connectionExecutableMatch";
  public static final String K_CONNECTION_CERTIFICATE_KEY_ALIAS                   = "certificateDataKeyAlias";
  public static final String K_CONNECTION_SESSION_VALID                           = "connectionSessionValid";
  /**
   * "authMethod" here and K_AUTH_METHOD's "AuthMethod" differ only in case. K_AUTH_METHOD_TYPE is
   * a third, separate value, "authMethodType".
   */
  public static final String K_CONNECTION_AUTH_METHOD                             = "authMethod";
  public static final String K_CONNECTION_LAST_MODIFIED                           = "connectionLastModified";
  public static final String K_CONNECTION_CERT_NAME                               = "certName";
  /**
   * "connectionID" ends in uppercase ID, whereas K_CONNECTION_IDENTIFIER is "connectionIdentifier"
   * and K_CONNECTION_SERVER_ID is "connectionServerId". The three stay distinct under exact
   * matching.
   */
  public static final String K_CONNECTION_ID                                      = "connectionID";
  public static final String K_CONNECTION_FIPS_CONNECTION                         = "connectionFipsConnection";
  public static final String K_CONNECTION_SESSION_TIME_REMAINING                  = "connectionSessionTimeRemaining";
  public static final String K_CONNECTION_SET_NAME                                = "connectionSetName";
  public static final String K_CONNECTION_USER_NAME                               = "userName";
  public static final String K_CONNECTION_SERVER_ID                               = "connectionServerId";

  /* Events */
  public static final String K_CONNECTION_STATUS_EVENT                            = "connectionStatusEvent";
  /**
   * Each sub-value is the event name "connectionStatusEvent" plus a suffix (Update, CertRevoked,
   * ConfigChange). Each is still a separate string as far as equals is concerned.
   */
  public static final String K_CONNECTION_STATUS_EVENT_UPDATE                     = "connectionStatusEventUpdate";
  public static final String K_CONNECTION_STATUS_EVENT_CERT_REVOKED               = "connectionStatusEventCertRevoked";
  public static final String K_CONNECTION_STATUS_EVENT_CONFIG_CHANGE              = "connectionStatusEventConfigChange";

  public static final String K_LOG_PROGRESS_EVENT                                 = "logProgressEvent";
  /**
   * Like the connection status values, the log values extend their base key by a suffix:
   * "logProgressEvent" plus "Start", and "logSaveProgress" plus a stage or field name.
   */
  public static final String K_LOG_PROGRESS_EVENT_START                           = "logProgressEventStart";
  public static final String K_LOG_SAVE_PROGRESS                                  = "logSaveProgress";
  public static final String K_LOG_SAVE_PROGRESS_NOT_STARTED                      = "logSaveProgressNotStarted";
  public static final String K_LOG_SAVE_PROGRESS_COMPLETED                        = "logSaveProgressCompleted";
  public static final String K_LOG_SAVE_PROGRESS_CANCELLED                        = "logSaveProgressCancelled";
  public static final String K_LOG_SAVE_PROGRESS_PERCENTAGE                       = "logSaveProgressPercentage";
  public static final String K_LOG_SAVE_PROGRESS_STATUS                           = "logSaveProgressStatus";
  public static final String K_LOG_SAVE_PROGRESS_SAVING_LOGS                      = "logSaveProgressSavingLogs";
  public static final String K_LOG_SAVE_PROGRESS_SAVING_DIAGNOSTICS               = "logSaveProgressSavingDiagnostics";

  public static final String K_ZTA_EVENTS                                         = "ztaEvents";
  public static final String K_ZTA_EVENT_ENROLLMENT_COMPLETED                     = "ztaEventEnrollmentCompleted";

  /**
   * Although the Java names start with K_ZTA_UPLOAD, every value in this group starts with
   * "logUploadZta". Searching the values for "logUploadZta" finds them all, while "ztaUpload"
   * finds none.
   */
  public static final String K_ZTA_UPLOAD_EVENT                                   = "logUploadZtaEvent";
  public static final String K_ZTA_UPLOAD_EVENT_START                             = "logUploadZtaEventStart";
  public static final String K_ZTA_UPLOAD_PROGRESS                                = "logUploadZtaEventProgress";
  public static final String K_ZTA_UPLOAD_PROGRESS_NOT_STARTED                    = "logUploadZtaNotStarted";
  public static final String K_ZTA_UPLOAD_PROGRESS_ZIP_FILE_COMPLETED             = "logUploadZtaZipFileCompleted";
  public static final String K_ZTA_UPLOAD_PROGRESS_ZIP_FILE_CANCELLED             = "logUploadZtaZipFileCancelled";
  public static final String K_ZTA_UPLOAD_PROGRESS_PRESIGNED_URL_RECEIVED         = "logUploadZtaPresignedUrlReceived";
  /**
   * These two end in "Savinglogs" and "Savingdiagnostics" with lowercase words. By contrast,
   * K_LOG_SAVE_PROGRESS_SAVING_LOGS and its diagnostics partner use "SavingLogs" and
   * "SavingDiagnostics", so the two groups do not match each other case-sensitively.
   */
  public static final String K_ZTA_UPLOAD_PROGRESS_ZIP_FILE_SAVINGLOGS            = "logUploadZtaZipFileSavinglogs";
  public static final String K_ZTA_UPLOAD_PROGRESS_ZIP_FILE_SAVINGDIAGNOSTICS     = "logUploadZtaZipFileSavingdiagnostics";
  public static final String K_ZTA_UPLOAD_PROGRESS_UPLOAD_ERROR                   = "logUploadZtaUploadError";
  public static final String K_ZTA_UPLOAD_PROGRESS_UPLOAD_COMPLETE                = "logUploadZtaUploadComplete";
  public static final String K_ZTA_UPLOAD_PROGRESS_PERCENTAGE                     = "logUploadZtaEventProgressPercentage";
  public static final String K_ZTA_UPLOAD_PROGRESS_STATUS                         = "logUploadZtaEventProgressStatus";
  public static final String K_ZTA_UPLOAD_PROGRESS_UPLOAD_STATUS_SENT             = "logUploadZtaUploadStatusSent";

  /**
   * The three UI type values share the "uiType" prefix that K_UITYPE holds on its own.
   */
  public static final String K_UITYPE                                             = "uiType";
  public static final String K_UITYPE_DEFAULT                                     = "uiTypeDefault";
  public static final String K_UITYPE_CLASSIC                                     = "uiTypeClassic";
  public static final String K_UITYPE_NEUX                                        = "uiTypeNeux";

  /* Authentication Related Enums */

  public static final String K_AUTH_PROMPT_TYPE_PRIMARY                            = "authenticationPromptTypePrimary";
  /**
   * The three prompt-type values share "authenticationPromptType" and differ only by Primary,
   * Proxy or Secondary.
   */
  public static final String K_AUTH_PROMPT_TYPE_PROXY                              = "authenticationPromptTypeProxy";
  public static final String K_AUTH_PROMPT_TYPE_SECONDARY                          = "authenticationPromptTypeSecondary";
  /**
   * The auth method values mix case: "softtoken" and "smartcard" are lowercase, while "Password"
   * and "Certificate" are capitalised. Incoming text must use that exact casing to match.
   */
  public static final String K_AUTH_METHOD_TYPE_SOFT_TOKEN                         = "softtoken";
  public static final String K_AUTH_METHOD_TYPE_PASSWORD                           = "Password";
  public static final String K_AUTH_METHOD_TYPE_SMART_CARD                         = "smartcard";
  public static final String K_AUTH_METHOD_TYPE_CERTIFICATE                        = "Certificate";

  /**
   * The six keys after this one share its "rsaConstant" prefix. K_AUTH_PROMPT_TYPE through
   * K_DIALOG_PROMPT_PROP_FIELD_TYPE do not share it.
   */
  public static final String K_RSA_CONSTANTS                                       = "rsaConstants";

  public static final String K_TOKEN_FILE_PATH                                     = "rsaConstantTokenFilePath";
  public static final String K_TOKEN_NICK_NAME                                     = "rsaConstantTokenNickName";
  public static final String K_TOKEN_PASSWORD                                      = "rsaConstantTokenPassword";
  public static final String K_CTKIP_URL                                           = "rsaConstantCTKipUrl";
  public static final String K_CTKIP_ACTIVATION_CODE                               = "rsaConstantCTKipActivationCode";
  public static final String K_CTF_STRING                                          = "rsaConstantCTFString";
  /**
   * The value "authenticationPrompType" is not a prefix of the K_AUTH_PROMPT_TYPE_* values, which
   * begin "authenticationPromptType". A startsWith test with this key does not find them.
   */
  public static final String K_AUTH_PROMPT_TYPE                                    = "authenticationPrompType";
  public static final String K_AUTH_METHOD_TYPE                                    = "authMethodType";
  public static final String K_AUTH_METHOD                                         = "AuthMethod";
  public static final String K_DIALOG_PROMPT_PROP_FIELD_TYPE                       = "dialogPromptPropFieldType";


  /* Log Levels */
  public static final String K_LOG_LEVEL                                          = "logLevel";


  /**
   * Three levels. Being strings, they carry no order, so any ranking of low, medium and high must
   * be coded wherever they are read.
   */
  public static final String K_LOG_LEVEL_LOW                                      = "logLevelLow";
  public static final String K_LOG_LEVEL_MEDIUM                                   = "logLevelMedium";
  public static final String K_LOG_LEVEL_HIGH                                     = "logLevelHigh";


  /* Log Types */
  public static final String K_LOG_TYPE                                           = "logType";


  /**
   * Five log types. Like the levels, they are unordered strings that share the "logType" prefix of
   * K_LOG_TYPE.
   */
  public static final String K_LOG_TYPE_VERBOSE                                   = "logTypeVerbose";
  public static final String K_LOG_TYPE_DEBUG                                     = "logTypeDebug";
  public static final String K_LOG_TYPE_INFO                                      = "logTypeInfo";
  public static final String K_LOG_TYPE_WARNING                                   = "logTypeWarning";
  public static final String K_LOG_TYPE_ERROR                                     = "logTypeError";


  /* Share Logs */
  public static final String K_SHARE_LOGS                                         = "shareLogsAndDiagnostics";

  /**
   * These values start with "shareLogs", which is also how K_SHARE_LOGS
   * ("shareLogsAndDiagnostics") starts. A startsWith test on "shareLogs" therefore matches the
   * group key as well.
   */
  public static final String K_SHARE_LOGS_SUMMARY                                 = "shareLogsSummary";
  public static final String K_SHARE_LOGS_STEPS_TO_REPRO                          = "shareLogsStepsToRepro";
  public static final String K_SHARE_LOGS_SCREENSHOTS_PATH                        = "shareLogsScreenshotsPath";


  /* Welcome Screen */
  public static final String K_SHOULD_PRESENT_WELCOME_SCREEN                      = "shouldPresentWelcomeScreen";


  /* App Events */
  public static final String K_EVENT_LAUNCH_SOFT_TOKEN_IMPORT_SCREEN              = "eventLaunchSoftTokenImportScreen";
  /**
   * The value starts with "event" like K_EVENT_LAUNCH_SOFT_TOKEN_IMPORT_SCREEN above. Neither
   * shares a prefix with the connection or login event keys.
   */
  public static final String K_EVENT_UI_PREFERENCE_CHANGED                        = "eventUiPreferenceChanged";


  /* Connection Control Enums */
  public static final String K_CONNECTION_CONTROL                                  = "connectionControl";

  /* Connections Notification Keys */
  public static final String K_EVENT_STATUS                                       = "status";
  public static final String K_EVENT_LOCALIZEDMESSAGE                             = "localizedMessage";

  /* Action Keys */
  public static final String K_APPLICABLE_ACTIONS                                 = "applicableActions";
  /**
   * Each value is "applicableActions" plus a suffix that can be longer than the Java name
   * suggests. For example, _DEL maps to "applicableActionsDelete" and _ADV_CONN_DETAILS to
   * "applicableActionsAdvanceConnectionDetails".
   */
  public static final String K_APPLICABLE_ACTIONS_CONNECT                         = "applicableActionsConnect";
  public static final String K_APPLICABLE_ACTIONS_ENABLE_AND_CONNECT              = "applicableActionsEnableAndConnect";
  public static final String K_APPLICABLE_ACTIONS_DISCONNECT                      = "applicableActionsDisconnect";
  public static final String K_APPLICABLE_ACTIONS_CANCEL                          = "applicableActionsCancel";
  public static final String K_APPLICABLE_ACTIONS_REMOVE_OVERRIDE                 = "applicableActionsRemoveOverride";
  public static final String K_APPLICABLE_ACTIONS_EDIT                            = "applicableActionsEdit";
  public static final String K_APPLICABLE_ACTIONS_EXTENDED_SESSION                = "applicableActionsExtendedSession";
  public static final String K_APPLICABLE_ACTIONS_SUSPEND                         = "applicableActionsSuspend";
  public static final String K_APPLICABLE_ACTIONS_RESUME                          = "applicableActionsResume";
  public static final String K_APPLICABLE_ACTIONS_DEL                             = "applicableActionsDelete";
  public static final String K_APPLICABLE_ACTIONS_EMAILS                          = "applicableActionsEmails";
  public static final String K_APPLICABLE_ACTIONS_ADD                             = "applicableActionsAdd";
  public static final String K_APPLICABLE_ACTIONS_ADD_AND_CONNECT                 = "applicableActionsAddAndConnect";
  public static final String K_APPLICABLE_ACTIONS_SELECT_SERVER_URL               = "applicableActionsSelectServerUrl";
  public static final String K_APPLICABLE_ACTIONS_BOOKMARK_AND_HISTORY            = "applicableActionsBookmarkAndHistory";
  public static final String K_APPLICABLE_ACTIONS_EXIT                            = "applicableActionsExit";
  public static final String K_APPLICABLE_ACTIONS_FORGET_SAVED_SETTINGS           = "applicableActionsForgetSavedSettings";
  public static final String K_APPLICABLE_ACTIONS_ADV_CONN_DETAILS                = "applicableActionsAdvanceConnectionDetails";
  public static final String K_APPLICABLE_ACTIONS_SHOW_ZTA_BUTTON                 = "applicableActionsShowZTAButton";

  /* Action Status Keys */
  public static final String K_CONNECTION_ACTION_STATUS                           = "connectionActionStatus";
  /**
   * The action-event values extend "connectionActionEvent" by a suffix. They are distinct from
   * K_CONNECTION_ACTION_STATUS, which holds "connectionActionStatus".
   */
  public static final String K_CONNECTION_ACTION_EVENT                            = "connectionActionEvent";
  public static final String K_CONNECTION_ACTION_EVENT_ADD                        = "connectionActionEventAdd";
  public static final String K_CONNECTION_ACTION_EVENT_DELETE                     = "connectionActionEventDelete";
  public static final String K_CONNECTION_ACTION_EVENT_EDIT                       = "connectionActionEventEdit";
  public static final String K_CONNECTION_ACTION_EVENT_INITIATE                   = "connectionActionEventInitiate";
  public static final String K_CONNECTION_ACTION_EVENT_START_ALWAYS_ON            = "connectionActionEventStartAlwaysOn";
  public static final String K_CONNECTION_ACTION_EVENT_RESUME_SESSION             = "connectionActionEventResumeSession";
  public static final String K_CONNECTION_ACTION_EVENT_DELETE_ALL_CONNECTIONS     = "connectionActionEventDeleteAllConnections";


  /* Device Info Keys */
  public static final String K_DEVICE_INFO                                        = "deviceInfo";
  /**
   * Each value starts with "deviceInfo". K_DEVICE_INFO_APP_VERSION_LABEL's value is
   * "deviceInfoVersionLabel", without "App".
   */
  public static final String K_DEVICE_INFO_MODEL_ID                               = "deviceInfoModelID";
  public static final String K_DEVICE_INFO_MODEL                                  = "deviceInfoModel";
  public static final String K_DEVICE_INFO_ID                                     = "deviceInfoID";
  public static final String K_DEVICE_INFO_BUILD                                  = "deviceInfoBuild";
  public static final String K_DEVICE_INFO_OS_VERSION                             = "deviceInfoOSVersion";
  public static final String K_DEVICE_INFO_APP_VERSION_LABEL                      = "deviceInfoVersionLabel";


  /* Advanced Connection Details Keys */
  public static final String K_ADV_CONN_GW_STATUS_EVENT                           = "advancedConnectionDetailsGWStatusEvent";
  /**
   * The first two values share "advancedConnectionDetails", while K_ADV_CONNECTION_DETAIL_EVENT
   * uses the shorter "advConnectionDetailEvent". A prefix match on either form misses the other.
   */
  public static final String K_ADV_CONN_GW_DYNAMIC_DETAIL_EVENT                   = "advancedConnectionDetailsGWDynamicDetailEvent";
  public static final String K_ADV_CONNECTION_DETAIL_EVENT                        = "advConnectionDetailEvent";


  /* On-Demand Config Keys */
  public static final String K_ONDEMAND_CONFIG_DETAILS                            = "onDemandConfigDetails";
  /**
   * Most values start "onDemandConfig", but K_ONDEMAND_CONFIG_ACTION_EC_DOMAIN_ACTION and
   * K_ONDEMAND_CONFIG_ACTION_EC_RULES start with lowercase "ondemandConfig". A case-sensitive
   * prefix test on "onDemandConfig" skips those two.
   */
  public static final String K_ONDEMAND_CONFIG_INTERFACE_MATCH                    = "onDemandConfigInterfaceMatch";
  public static final String K_ONDEMAND_CONFIG_ACTIONS                            = "onDemandConfigActions";
  public static final String K_ONDEMAND_CONFIG_UI_DETAILS                         = "onDemandConfigUIDetails";
  public static final String K_ONDEMAND_CONFIG_RULES                              = "onDemandConfigRules";
  public static final String K_ONDEMAND_CONFIG_RULE_ACTION                        = "onDemandConfigRuleAction";
  public static final String K_ONDEMAND_CONFIG_RULE_INTERFACE_MATCH               = "onDemandConfigRuleInterfaceMatch";
  public static final String K_ONDEMAND_CONFIG_RULE_URL_PROBE                     = "onDemandConfigRuleUrlProbe";
  public static final String K_ONDEMAND_CONFIG_RULE_DNS_ADDRESS_MATCH             = "onDemandConfigRuleDnsAddressMatch";
  public static final String K_ONDEMAND_CONFIG_RULE_DNS_DOMAIN_MATCH              = "onDemandConfigRuleDnsDomainMatch";
  public static final String K_ONDEMAND_CONFIG_ACTION_EC_DNS_SERVERS              = "onDemandConfigActionEcDnsServers";
  public static final String K_ONDEMAND_CONFIG_ACTION_EC_DOMAINS                  = "onDemandConfigActionEcDomains";
  public static final String K_ONDEMAND_CONFIG_ACTION_EC_URL_PROBE                = "onDemandConfigActionEcUrlProbe";
  public static final String K_ONDEMAND_CONFIG_ACTION_EC_DOMAIN_ACTION            = "ondemandConfigActionEcDomainAction";
  public static final String K_ONDEMAND_CONFIG_RULE_SSID_MATCH                    = "onDemandConfigRuleSsidMatch";
  public static final String K_ONDEMAND_CONFIG_ACTION_EC_RULES                    = "ondemandConfigActionEcRules";
  /**
   * These two values use the "connection" prefix rather than "onDemandConfig", even though they
   * sit among the on-demand keys.
   */
  public static final String K_CONNECTION_DISALLOW_MANUAL_ADD_PROFILE             = "connectionDisallowManualAddProfile";
  public static final String K_CONNECTION_DISALLOW_MANUAL_CONNECT_OR_DISCONNECT   = "connectionDisallowManualConnectOrDisconnect";

  /**
   * The three domain-match values share "onDemandMatchDomains" and differ only by Always, Never or
   * OnRetry.
   */
  public static final String K_CONNECTION_ON_DEMAND_MATCH_DOMAINS_ALWAYS          = "onDemandMatchDomainsAlways";
  public static final String K_CONNECTION_ON_DEMAND_MATCH_DOMAINS_NEVER           = "onDemandMatchDomainsNever";
  public static final String K_CONNECTION_ON_DEMAND_MATCH_DOMAINS_ON_RETRY        = "onDemandMatchDomainsOnRetry";



  /* General Connection Keys */

  public static final String K_GENERIC                                            = "connectionGeneric";
  /**
   * Every generic key extends "connectionGeneric", which K_GENERIC holds alone, so
   * startsWith(K_GENERIC) matches the whole group including the base key.
   */
  public static final String K_GENERIC_SOURCE_IP                                  = "connectionGenericSourceIp";
  public static final String K_GENERIC_DEST_IP                                    = "connectionGenericDestIp";
  public static final String K_GENERIC_INGRESS_DATA                               = "connectionGenericIngressData";
  public static final String K_GENERIC_EGRESS_DATA                                = "connectionGenericEgressData";
  public static final String K_GENERIC_IP_ROUTE                                   = "connectionGenericIpRoute";
  public static final String K_GENERIC_FQDN_ROUTE                                 = "connectionGenericFqdnRoute";
  public static final String K_GENERIC_IS_INTERNAL                                = "connectionGenericIsInternal";
  public static final String K_GENERIC_IS_EXTERNAL                                = "connectionGenericIsExternal";
  public static final String K_GENERIC_URL                                        = "connectionGenericUrl";
  public static final String K_GENERIC_LAUNCH_URL                                 = "connectionGenericLaunchUrl";
  public static final String K_GENERIC_DESCRIPTION                                = "connectionGenericDescription";
  public static final String K_GENERIC_NAME                                       = "connectionGenericName";

  /**
   * Returns the shared instance, creating it on first use.
   */
  public static ConstantsApiService getInstance(){
    // Lazy creation: the first call runs create, which obtains the instance from native code, and
    // later calls return the cached object. If create throws, nothing is stored and the next call
    // tries again.
    if(constantsApiService == null)
      constantsApiService = ConstantsApiService.create();

    // Returns the same object on every call after the first successful one, so callers share its
    // native state.
    return constantsApiService;
  }

  /**
   * An overload that is separate from the no-argument getConstants() that React Native calls. It
   * takes one string and returns a string-to-string map that CppProxy obtains from native code on
   * each call.
   */
  abstract public HashMap<String,String> getConstants(String m);

  /**
   * CppProxy fetches this map from native code on every call. Nothing is cached on the Java side,
   * so repeated calls cross into native code each time.
   */
  abstract public HashMap<String,String> getLocalisedStrings();

  /**
   * React Native registers a module under the name getName returns, so JavaScript reaches this
   * module as the Constants native module. Changing the text changes that lookup name.
   */
  @Override
  public String getName() {
      return "Constants";
  }

  /**
   * Supplies the map that React Native exports. getConstants() below returns exactly what this
   * method returns.
   */
  abstract public Map<String,Object> constantsToExport();
  
  @Override
  public Map<String,Object> getConstants(){
    // React Native reads a module's exported constants through getConstants(). Delegating here
    // lets CppProxy build them natively without overriding the bridge method itself.
    return constantsToExport();
  }

  /**
   * Create a native-backed instance of ConstantsApiService
   */
  public static ConstantsApiService create() {
    // Each call asks native code for a new object. getInstance is the path that reuses one.
    // CppProxy is the only subclass in this class.
    return CppProxy.create();
  }

  /**
   * Whether the module must be set up on the main queue.
   */
  public static boolean requiresMainQueueSetup() {
    // The result comes straight from native code, with no Java logic added.
    return CppProxy.requiresMainQueueSetup();
  }

  /**
   * A concrete subclass that owns a native object through nativeRef. It forwards each abstract
   * method to a native function, passing that handle as the first argument.
   */
  private static final class CppProxy extends ConstantsApiService
  {
    /**
     * An opaque native handle, set once in the constructor and passed to every native_ call and to
     * nativeDestroy.
     */
    private final long nativeRef;
    /**
     * Flips to true on the first destroy call, so nativeDestroy runs at most once per proxy.
     */
    private final AtomicBoolean destroyed = new AtomicBoolean(false);

    private CppProxy(long nativeRef)
    {
        // Rejecting zero means a proxy never exists without a native object behind it. The
        // constructor is private and nothing in this class calls it, so from Java it is reachable
        // only through native code or reflection.
        if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
        this.nativeRef = nativeRef;
    }

    /**
     * Supplies the instances that create returns; no Java body.
     */
    public static native ConstantsApiService create();

    public static native boolean requiresMainQueueSetup();

    /**
     * Frees the native object for the given handle. In this class it is called only from
     * _djinni_private_destroy.
     */
    private native void nativeDestroy(long nativeRef);
    public void _djinni_private_destroy()
    {
        // getAndSet stores true and returns the previous value in one atomic step, so of two
        // racing callers exactly one sees false. For example, an explicit destroy followed later
        // by finalize sees false and then true, so the native object is freed once.
        boolean destroyed = this.destroyed.getAndSet(true);
        // Only the first caller passes the handle to nativeDestroy. Later calls do nothing.
        if (!destroyed) nativeDestroy(this.nativeRef);
    }
    @Override
    protected void finalize() throws java.lang.Throwable
    {
        // Runs when the garbage collector finalizes the proxy, freeing the native object if no
        // explicit destroy happened earlier. If one did, the guard makes this a no-op.
        _djinni_private_destroy();
        // Object's own finalize still runs after the native release, even though the native side
        // is handled first.
        super.finalize();
    }

    @Override
    public Map<String,Object> constantsToExport()
    {
        // Crosses into native code with the stored handle. The returned map is whatever native
        // code builds, freshly on each call.
        return native_constantsToExport(this.nativeRef);
    }
    /**
     * Takes the handle explicitly so the native side can find the object it belongs to.
     */
    private native Map<String,Object> native_constantsToExport(long _nativeRef);

    @Override
    public HashMap<String,String> getConstants(String m)
    {
        // Passes the caller's string through unchanged alongside the handle. Any handling of null
        // or empty input happens in native code.
        return native_getConstants(this.nativeRef, m);
    }
    /**
     * The handle comes first and the caller's string second, matching the order used in
     * getConstants.
     */
    private native HashMap<String,String> native_getConstants(long _nativeRef, String m);

    @Override
    public HashMap<String,String> getLocalisedStrings()
    {
        // Like the other forwarding methods, this only adds the handle and returns the native
        // result.
        return native_getLocalisedStrings(this.nativeRef);
    }
    /**
     * Takes just the handle, since this lookup has no other input.
     */
    private native HashMap<String,String> native_getLocalisedStrings(long _nativeRef);
  }
}
