package com.rsa.cryptoj.cms;

import java.io.InputStream;

/**
 * Input stream base that lets callers ask whether it is still open.
 */
public abstract class OpenStateInputStream extends InputStream {

  static final String CLOSED_MESSAGE =
      "Stream is closed.";

  public abstract boolean isOpen();
}
