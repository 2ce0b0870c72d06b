/*
 * Runs a TNC integrity handshake for an IMC client over HTTP and reports the outcome back to the
 * caller. A caller first passes runHandshake the command lines IC=, Cookie= and DSSIGNIN=. Each
 * exchange then opens a fresh TncConnection, posts the client's accumulated messages, and parses
 * every response as nested Diameter AVPs: message batches go to the client, while integrity
 * results and per-policy remediation text are collected. The cookie and check interval returned by
 * the server are kept in fields, so retryHandshake, tryAgain and updateCookie reuse them, and a
 * positive interval schedules the next retry through HttpNAR.
 */
package net.jalnero.tnc.HttpNAR;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Vector;

import org.trustedcomputinggroup.tnc.TNCException;
import org.trustedcomputinggroup.tnc.ifimc.IMC;

public class TncHandshake implements Runnable {
  private static final String cls = "TncHandshake: ";
  
  private HttpNAR mHttpNAR = null;
  
  private IMC mTncClient = null;
  
  private String mIcURL = null;
  
  private String mCookie = "";
  
  private String mSignIn = "";
  
  private TncConnection mTncConnection = null;
  
  /**
   * Retry period taken from the server after each exchange; zero or less means no retry is
   * scheduled.
   */
  private long mCheckInterval = 0L;
  
  private boolean mLoggedIn = false;
  
  private boolean mShowRemediationData = true;
  
  /**
   * True until the first exchange finishes; it is passed to every sendUpdate of that exchange and
   * is false for all later ones.
   */
  private boolean mFirstHandshake = true;
  
  /**
   * Filled together with the next two lists by ParsePolicyRemediationData, so index i of each list
   * belongs to the same policy; all three are cleared at the start of each exchange.
   */
  private Vector mPolicies = new Vector();
  
  private Vector mCustomInstructions = new Vector();
  
  private Vector mReasonStrings = new Vector();
  
  /**
   * Last state taken from a result AVP; it is reset to 2 before each exchange, so an exchange with
   * no result AVP reports 2.
   */
  private long mHandshakeResult = 2L;
  
  private String mUserAgent;
  
  private LoginTimeoutThread mLoginTimeoutThread;
  
  /**
   * The login timeout thread is only created here; runHandshake starts it.
   */
  public TncHandshake(HttpNAR httpNAR, IMC tncClient, String userAgent, long loginTimeout) {
    this.mTncClient = tncClient;
    this.mUserAgent = userAgent;
    this.mHttpNAR = httpNAR;
    this.mLoginTimeoutThread = new LoginTimeoutThread(this, loginTimeout);
  }
  
  public boolean isLoggedIn() {
    return this.mLoggedIn;
  }
  
  public void setLoggedIn(boolean loggedIn) {
    this.mLoggedIn = loggedIn;
  }
  
  public String getIcURL() {
    return this.mIcURL;
  }
  
  public String getCookie() {
    return this.mCookie;
  }
  
  public void setShowRemediationData(boolean showRemediationData) {
    this.mShowRemediationData = showRemediationData;
  }
  
  public void stop() {
    this.mHttpNAR.stop();
  }
  
  /**
   * Expects exactly one line of the form Cookie=value. On a missing or malformed line, the
   * exception is logged and neither the logged-in flag nor the retry schedule changes.
   */
  public void updateCookie(BufferedReader reader) {
    try {
      readCookieParameters(reader);
      NARUtil.logInfo("TncHandshake: New cookie value: DSPREAUTH=<hidden>");
      this.mLoggedIn = true;
      if (0L < this.mCheckInterval)
        this.mHttpNAR.scheduleHandshakeRetry(this.mCheckInterval, this.mTncConnection); 
    } catch (Exception exception) {
      NARUtil.logException(exception);
    } 
  }
  
  /**
   * Reschedules itself whenever the exchange leaves a positive check interval, which forms a
   * periodic retry loop that ends when stop is called.
   */
  public void retryHandshake() {
    int responseCode = 500;
    TncHandshakeResult tncHandshakeResult = new TncHandshakeResult();
    try {
      NARUtil.logInfo("TncHandshake: Retrying handshake...");
      responseCode = doTncExchange(tncHandshakeResult);
      if (0L < this.mCheckInterval)
        this.mHttpNAR.scheduleHandshakeRetry(this.mCheckInterval, this.mTncConnection); 
    } catch (Exception exception) {
      NARUtil.logException(exception);
    } 
    NARUtil.logInfo("TncHandshake: Handshake retried with response " + responseCode + " and result " + tncHandshakeResult.mHandshakeResult);
    // The browser is opened only after login, on a 200 response, and when at least one instruction
    // entry was built.
    if (this.mShowRemediationData && 200 == responseCode && this.mLoggedIn && tncHandshakeResult.mInstructions.length() > 0) {
      NARUtil.logInfo("TncHandshake: Displaying custom remediation instructions");
      doCustomRemediateInstructions();
    } 
    // A non-200 code stops the NAR, and this includes the 500 default left when the exchange
    // throws; state 4 also stops it once logged in.
    if (200 != responseCode || (this.mLoggedIn && 4L == tncHandshakeResult.mHandshakeResult))
      stop(); 
  }
  
  public void tryAgain(OutputStream stream) {
    int responseCode = 500;
    PrintWriter printWriter = new PrintWriter(stream);
    TncHandshakeResult tncHandshakeResult = new TncHandshakeResult();
    try {
      NARUtil.logInfo("TncHandshake: Try again...");
      responseCode = doTncExchange(tncHandshakeResult);
    } catch (Exception exception) {
      NARUtil.logException(exception);
    } 
    try {
      // Line order differs from runHandshake: here the serialized IMC parameters come last, after
      // the policy count and instructions, and they are omitted when absent.
      printWriter.println(responseCode);
      printWriter.println(tncHandshakeResult.mHandshakeResult);
      printWriter.println(tncHandshakeResult.mCookie);
      printWriter.println(tncHandshakeResult.mPolicyCount);
      printWriter.println(tncHandshakeResult.mInstructions.toString());
      if (this.mTncConnection != null && this.mTncConnection.getmIMCParams() != null)
        printWriter.println(this.mTncConnection.getmIMCParams().serialize()); 
      printWriter.close();
      printWriter.close();
    } catch (Exception exception) {
      NARUtil.logException(exception);
    } 
  }
  
  /**
   * Input must be three lines in the order IC=, Cookie=, DSSIGNIN=. Any deviation throws before
   * the exchange, and the caller still receives response 500 with the default result fields.
   */
  public void runHandshake(BufferedReader reader, OutputStream stream) {
    int responseCode = 500;
    PrintWriter printWriter = new PrintWriter(stream);
    TncHandshakeResult tncHandshakeResult = new TncHandshakeResult();
    try {
      NARUtil.logInfo("TncHandshake: Reading command parameters");
      readHandshakeParameters(reader);
      if (this.mLoginTimeoutThread.getLoginTimeout() > 0L)
        this.mLoginTimeoutThread.start(); 
      responseCode = doTncExchange(tncHandshakeResult);
    } catch (Exception exception) {
      NARUtil.logException(exception);
    } 
    try {
      printWriter.println(responseCode);
      printWriter.println(tncHandshakeResult.mHandshakeResult);
      printWriter.println(tncHandshakeResult.mCookie);
      // Here the IMC parameters sit between the cookie and the policy count, and they are omitted
      // when no connection or parameters exist.
      if (this.mTncConnection != null && this.mTncConnection.getmIMCParams() != null)
        printWriter.println(this.mTncConnection.getmIMCParams().serialize()); 
      printWriter.println(tncHandshakeResult.mPolicyCount);
      printWriter.println(tncHandshakeResult.mInstructions.toString());
      printWriter.close();
      printWriter.close();
    } catch (Exception exception) {
      NARUtil.logException(exception);
    } 
  }
  
  public void run() {}
  
  /**
   * Reports state 5 to the client before closing the connection, then drops the references to the
   * NAR and the client.
   */
  public void terminate() {
    try {
      if (this.mTncConnection != null) {
        this.mTncClient.notifyConnectionChange(this.mTncConnection, 5L);
        this.mTncConnection.close();
        this.mTncConnection = null;
      } 
      if (this.mLoginTimeoutThread.isRunning())
        this.mLoginTimeoutThread.interrupt(); 
      this.mHttpNAR = null;
      this.mTncClient = null;
    } catch (Exception exception) {
      NARUtil.logException(exception);
    } 
  }
  
  /**
   * Synchronized so that calls from different threads don't interleave while replacing
   * mTncConnection and resetting the shared result lists.
   */
  private synchronized int doTncExchange(TncHandshakeResult result) throws Exception {
    // Any earlier connection is reported with state 5 and closed; the new one is then announced
    // with states 0 and 1 before the handshake begins.
    if (this.mTncConnection != null) {
      this.mTncClient.notifyConnectionChange(this.mTncConnection, 5L);
      this.mTncConnection.close();
    } 
    this.mTncConnection = new TncConnection(this);
    this.mTncClient.notifyConnectionChange(this.mTncConnection, 0L);
    HttpConnection httpConnection = new HttpConnection(this.mIcURL, this.mCookie, this.mUserAgent, this.mSignIn);
    this.mTncClient.notifyConnectionChange(this.mTncConnection, 1L);
    this.mTncClient.beginHandshake(this.mTncConnection);
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    int responseCode = 0;
    this.mHandshakeResult = 2L;
    this.mPolicies.clear();
    this.mCustomInstructions.clear();
    this.mReasonStrings.clear();
    do {
      byte[] accumulatedMessages = this.mTncConnection.getAccumulatedMessages();
      byteArrayOutputStream.reset();
      responseCode = httpConnection.sendUpdate(accumulatedMessages, byteArrayOutputStream, this.mFirstHandshake);
      // A non-200 code or an empty body ends the loop at once, and the code from that last round
      // is what the method returns. Otherwise the loop repeats while the HTTP connection reports
      // the handshake as still in progress.
      if (200 == responseCode && 0 != byteArrayOutputStream.size()) {
        // Messages already sent are cleared before the reply is parsed, so only messages queued
        // afterwards go out in the next round.
        this.mTncConnection.clear();
        parseTncsPayload(byteArrayOutputStream.toByteArray());
        continue;
      } 
      break;
    } while (httpConnection.isHandshakeInProgress());
    this.mFirstHandshake = false;
    // Cookie and interval are read after the loop, so later retries and updateCookie use the
    // newest values.
    this.mCookie = httpConnection.getCookie();
    this.mCheckInterval = httpConnection.getCheckInterval();
    result.mPolicyCount = getUserRemediationInstructions(result.mInstructions);
    result.mHandshakeResult = this.mHandshakeResult;
    result.mCookie = this.mCookie;
    return responseCode;
  }
  
  private void readHandshakeParameters(BufferedReader reader) throws Exception {
    String line = reader.readLine();
    if (null == line || !line.startsWith("IC="))
      throw new Exception("Invalid command input."); 
    // Prefixes are cut by length: IC=host gives host (3 characters dropped), and DSSIGNIN=x gives
    // x (9 characters dropped).
    this.mIcURL = line.substring(3);
    readCookieParameters(reader);
    line = reader.readLine();
    if (null == line || !line.startsWith("DSSIGNIN="))
      throw new Exception("Invalid command input."); 
    this.mSignIn = line.substring(9);
    NARUtil.logInfo("TncHandshake: Handshake parameters: IC=" + this.mIcURL + "; DSSIGNIN=" + this.mSignIn + "; Cookie=<hidden>");
  }
  
  private void readCookieParameters(BufferedReader reader) throws Exception {
    String line = reader.readLine();
    if (null == line || !line.startsWith("Cookie="))
      throw new Exception("Invalid command input."); 
    this.mCookie = line.substring(7);
  }
  
  public void doCustomRemediateInstructions() {
    // The host keeps ':', '[]', '/', '@' and '%' unescaped so that ports, bracketed addresses and
    // existing escapes stay intact; the cookie keeps only unreserved characters.
    StringBuffer stringBuffer = (new StringBuffer()).append("https://").append(percentEncode(this.mIcURL, "-._~:[]/@%")).append("/dana-na/auth/rdpreauth.cgi?DSPREAUTH=" + percentEncode(this.mCookie, "-._~"));
    String command = "";
    String browser = null;
    NARUtil.logInfo("TncHandshake: launching browser for https://" + this.mIcURL + "/dana-na/auth/rdpreauth.cgi");
    // Mac OS X opens Safari and Linux or Solaris runs firefox; on any other system the bare URL is
    // passed to execCommand.
    if (NARUtil.isMacOSX()) {
      browser = "open -a Safari ";
      command = browser + stringBuffer.toString();
    } else if (NARUtil.isLinux() || NARUtil.isSolaris()) {
      browser = "firefox ";
      command = browser + stringBuffer.toString();
    } else {
      command = stringBuffer.toString();
    } 
    NARUtil.execCommand(command);
    NARUtil.logInfo("TncHandshake: browser launched");
  }
  
  /**
   * Works on UTF-8 bytes, keeping ASCII letters, digits and the allowed characters. Every other
   * byte becomes % plus two uppercase hex digits; for example, a space (0x20) gives c>>4 = 2 and
   * c&0xF = 0, so it becomes %20.
   */
  private static String percentEncode(String value, String allowed) {
    StringBuffer encoded = new StringBuffer();
    byte[] bytes = value.getBytes(Charset.forName("UTF-8"));
    for (int i = 0; i < bytes.length; i++) {
      int c = bytes[i] & 0xFF;
      // Bytes of 128 and above are always escaped, so é (UTF-8 C3 A9) becomes %C3%A9.
      if (c < 128 && (Character.isLetterOrDigit((char)c) || allowed.indexOf(c) >= 0)) {
        encoded.append((char)c);
      } else {
        encoded.append('%');
        encoded.append(Character.toUpperCase(Character.forDigit(c >> 4, 16)));
        encoded.append(Character.toUpperCase(Character.forDigit(c & 0xF, 16)));
      } 
    } 
    return encoded.toString();
  }
  
  /**
   * Every top-level AVP is parsed before batchEnding is called once for the whole payload. A
   * batchEnding error is only logged, while any parse failure is rethrown as a TNCException with
   * code 9.
   */
  private void parseTncsPayload(byte[] payload) throws TNCException {
    try {
      DiameterAVPSequence diameterAVPSequence = new DiameterAVPSequence(payload);
      Iterator iterator = diameterAVPSequence.iterator();
      while (iterator.hasNext()) {
        DiameterAVP diameterAVP = (DiameterAVP)iterator.next();
        ParseTncPayloadMessage(diameterAVP);
      } 
      try {
        this.mTncClient.batchEnding(this.mTncConnection);
      } catch (TNCException tncException) {
        NARUtil.logError("TncHandshake: TNCC batchEnding returned with error \"" + tncException.getMessage() + "\"");
        NARUtil.logException(tncException);
      } 
    } catch (Exception exception) {
      throw new TNCException(exception.getMessage(), 9L);
    } 
  }
  
  /**
   * Makes two passes over the inner AVPs. The first delivers batches and remediation data; the
   * second applies only the first result AVP (code 18), so the client sees its messages before the
   * state change whatever the AVP order.
   */
  private void ParseTncPayloadMessage(DiameterAVP message) throws Exception {
    // Maps the integrity result received from the server to a connection state
    long[] connectionStates = { 2L, 4L, 3L, 4L };
    if (19 != message.getAVPCode())
      throw new TNCException("Bad message format", 9L); 
    DiameterAVPSequence diameterAVPSequence = new DiameterAVPSequence(message.getAVPValue());
    Iterator iterator;
    for (iterator = diameterAVPSequence.iterator(); iterator.hasNext(); ) {
      DiameterAVP diameterAVP = (DiameterAVP)iterator.next();
      switch (diameterAVP.getAVPCode()) {
        case 3300:
          ParseMessageBatch(diameterAVP.getAVPValue());
          break;
        case 3312:
          ParsePolicyRemediationData(diameterAVP.getAVPValue());
          break;
      } 
    } 
    for (iterator = diameterAVPSequence.iterator(); iterator.hasNext(); ) {
      DiameterAVP diameterAVP = (DiameterAVP)iterator.next();
      if (18 != diameterAVP.getAVPCode())
        continue; 
      // The first four bytes are read as a big-endian index, so a value of 2 gives state 3; an
      // index outside 0 to 3 throws and aborts the whole payload.
      int resultIndex = ByteBuffer.wrap(diameterAVP.getAVPValue()).getInt();
      this.mTncClient.notifyConnectionChange(this.mTncConnection, connectionStates[resultIndex]);
      NARUtil.logInfo("TncHandshake: recevied integrity result: " + connectionStates[resultIndex]);
      this.mHandshakeResult = connectionStates[resultIndex];
      break;
    } 
  }
  
  /**
   * Entries other than 3303 are logged and skipped. Each 3303 value is a 4-byte message type
   * followed by the body, and a client error on one message doesn't stop the rest.
   */
  private void ParseMessageBatch(byte[] batch) throws Exception {
    DiameterAVPSequence diameterAVPSequence = new DiameterAVPSequence(batch);
    Iterator iterator = diameterAVPSequence.iterator();
    while (iterator.hasNext()) {
      DiameterAVP diameterAVP = (DiameterAVP)iterator.next();
      if (3303 != diameterAVP.getAVPCode()) {
        NARUtil.logError("TncHandshake: invalid AVP type " + diameterAVP.getAVPCode());
        continue; 
      } 
      ByteBuffer byteBuffer = ByteBuffer.wrap(diameterAVP.getAVPValue());
      int messageType = byteBuffer.getInt();
      byte[] messageBody = new byte[byteBuffer.remaining()];
      byteBuffer.get(messageBody);
      try {
        this.mTncClient.receiveMessage(this.mTncConnection, messageType, messageBody);
      } catch (TNCException tncException) {
        NARUtil.logError("TncHandshake: receiveMessage of TNCC returned with error \"" + tncException.getMessage() + "\"");
        NARUtil.logException(tncException);
      } 
    } 
  }
  
  /**
   * Later 3313 or 3314 values overwrite earlier ones, while each 3302 value is appended with a
   * newline; strings are decoded with the platform default charset. An entry is stored only when
   * it has a policy name and some message or reason.
   */
  private void ParsePolicyRemediationData(byte[] data) throws Exception {
    String policy = "";
    String message = "";
    String reason = "";
    DiameterAVPSequence diameterAVPSequence = new DiameterAVPSequence(data);
    Iterator iterator = diameterAVPSequence.iterator();
    while (iterator.hasNext()) {
      DiameterAVP diameterAVP = (DiameterAVP)iterator.next();
      switch (diameterAVP.getAVPCode()) {
        case 3313:
          policy = new String(diameterAVP.getAVPValue());
          break;
        case 3314:
          message = new String(diameterAVP.getAVPValue());
          break;
        case 3302:
          reason = reason + new String(diameterAVP.getAVPValue()) + "\n";
          break;
        case 3300:
          ParseMessageBatch(diameterAVP.getAVPValue());
          break;
      } 
    } 
    if (policy.length() > 0 && (message.length() > 0 || reason.length() > 0)) {
      NARUtil.logInfo("TncHandshake: received remediation instructions for policy `" + policy + "'");
      NARUtil.logInfo("TncHandshake: message: `" + message + "'");
      NARUtil.logInfo("TncHandshake: reason: `" + reason + "'");
      this.mPolicies.add(policy);
      this.mCustomInstructions.add(message);
      this.mReasonStrings.add(reason);
    } 
  }
  
  /**
   * Each kept entry is written as policy, instruction and reason, each ending in a NUL, followed
   * by a newline. For example, ('P', 'fix', '') gives P\0fix\0\0\n and a count of 1.
   */
  private int getUserRemediationInstructions(StringBuffer buffer) {
    Iterator policyIterator = this.mPolicies.iterator();
    Iterator instructionIterator = this.mCustomInstructions.iterator();
    Iterator reasonIterator = this.mReasonStrings.iterator();
    int count = 0;
    while (policyIterator.hasNext()) {
      String policy = (String)policyIterator.next();
      String instruction = (String)instructionIterator.next();
      String reason = (String)reasonIterator.next();
      if (instruction.length() <= 0 && reason.length() <= 0)
        continue; 
      buffer.append(policy + "\000");
      buffer.append(instruction + "\000");
      buffer.append(reason + "\000\n");
      count++;
    } 
    return count;
  }
}
