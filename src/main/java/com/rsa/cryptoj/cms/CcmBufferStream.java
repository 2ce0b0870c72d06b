/*
 * Holds every byte written in an in-memory buffer instead of passing it on. On the first close it
 * records the buffered length and closes the target given at construction. Writes after close fail
 * with an IOException, and later close calls do nothing.
 */
package com.rsa.cryptoj.cms;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;

public class CcmBufferStream
  extends OpenStateOutputStream
{
  private ByteArrayOutputStream buffer;
  private boolean open = true;
  private int size = 0;
  private final Closeable target;
  
  public CcmBufferStream(Closeable target)
  {
    this.target = target;
    this.buffer = new ByteArrayOutputStream();
  }
  
  /**
   * Stays 0 until close runs. After that it is the buffer length at the moment of closing, even if
   * the buffer is changed later through getBuffer.
   */
  public int getSize()
  {
    return this.size;
  }
  
  public ByteArrayOutputStream getBuffer()
  {
    return this.buffer;
  }
  
  @Override
  public boolean isOpen()
  {
    return this.open;
  }
  
  @Override
  public void close()
    throws IOException
  {
    if (this.open)
    {
      this.size = this.buffer.size();
      this.open = false;
      if (this.target != null) {
        this.target.close();
      }
    }
  }
  
  @Override
  public void write(int value)
    throws IOException
  {
    byte[] single = { (byte)value };
    write(single, 0, single.length);
  }
  
  @Override
  public void write(byte[] data, int offset, int length)
    throws IOException
  {
    if (!this.open) {
      throw new IOException("Stream is closed.");
    }
    this.buffer.write(data, offset, length);
  }
}
