/*
 * Reads and writes bytes, ints and longs at absolute positions in byte arrays; callers chain
 * inserts by passing each returned position into the next, as GMServer.connect does when it packs
 * a node id and then a vport number.
 */
package uka.transport;

import java.nio.ByteBuffer;

/**
 * Values in byte arrays, big-endian; each insert returns the position after the value.
 */
public class BasicIO
{
  public static int insert(byte[] buf, int pos, byte value)
  {
    buf[pos] = value;
    return pos + 1;
  }

  public static int insert(byte[] buf, int pos, int value)
  {
    // ByteBuffer.wrap shares buf, and the absolute putInt moves no buffer position; a pos less
    // than 4 bytes from the end throws IndexOutOfBoundsException.
    ByteBuffer.wrap(buf).putInt(pos, value);
    return pos + 4;
  }

  public static int insert(byte[] buf, int pos, long value)
  {
    ByteBuffer.wrap(buf).putLong(pos, value);
    return pos + 8;
  }

  public static byte extractByte(byte[] buf, int pos)
  { return buf[pos]; }

  public static int extractInt(byte[] buf, int pos)
  { return ByteBuffer.wrap(buf).getInt(pos); }

  public static long extractLong(byte[] buf, int pos)
  { return ByteBuffer.wrap(buf).getLong(pos); }
}
