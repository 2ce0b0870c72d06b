package com.rsa.cryptoj.cms;

import java.io.OutputStream;

/**
 * Output stream base that reports whether it is open, with shared messages for open and closed
 * misuse.
 */
public abstract class OpenStateOutputStream extends OutputStream {

  static final String OPEN_MESSAGE =
      "Stream is still open";

  static final String CLOSED_MESSAGE =
      "Stream is closed.";

  public abstract boolean isOpen();
}
