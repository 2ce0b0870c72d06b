/*
 * Inspects the current call stack to tell whether a given JCE method is among the callers, picking
 * that method by JVM kind. Also reports an auth level from provider state.
 */
package com.rsa.cryptoj.cms;

public class SunJceCallerCheck {
  public static final int MODE_NONE = 0;
  public static final int MODE_ONE = 1;
  public static final int MODE_TWO = 2;
  public static final int MODE_THREE = 3;

  public static int getAuthLevel() {
    if (FipsProviders.isInitialized()) {
      return MODE_TWO;
    }
    return MODE_NONE;
  }

  private static boolean stackContains(String className, String methodName) {
    // Frames are matched on exact class and method names, and one match anywhere in the stack is
    // enough.
    StackTraceElement[] stack = new Throwable().getStackTrace();

    for (int x = 0; x < stack.length; x++) {
      String stackClassName = stack[x].getClassName();
      String stackMethodName = stack[x].getMethodName();

      if (className.equals(stackClassName) && methodName.equals(stackMethodName))
        return true;
    }

    return false;
  }

  public static boolean isCalledFromJce() {
    String className, methodName;
    if (ArrayUtil.isJava17() && !ArrayUtil.isIbmJvm()) {
      className = "javax.crypto.JarVerifier";
      methodName = "testSignatures";
    } else {
      if (ArrayUtil.isIbmJvm()) {
        className = "javax.crypto.b";
        methodName = "c";
      } else {
        // On Android, when neither earlier case applies, no stack search is made and false is
        // returned.
        if (FipsConfig.isAndroid())
          return false;
        className = "javax.crypto.SunJCE_b";
        methodName = "c";
      }
    }
    return stackContains(className, methodName);

  }
}
