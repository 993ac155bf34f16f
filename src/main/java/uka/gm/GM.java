package uka.gm;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

import uka.transport.BasicIO;

/**
 * Binding to GM: virtual ports multiplexed over a few of GM's hardware ports. A vport's number
 * decides its hardware port, and each message carries its target vport in a 4-byte header.
 */
public class GM
{
  /** The longest message a vport carries. */
  public static final int MAX_MESSAGE_SIZE = 4096;

  /** The first hardware port that carries vports; GM keeps 0 and 1 for itself. */
  static final int FIRST_HPORT = 2;
  /** The opened hardware ports, by vport number modulo their count. */
  static HPort[] hports = new HPort[2];
  /** Vports with any free number are taken from here on. */
  static final int FIRST_FREE_VPORT = 0x100;

  static {
    System.loadLibrary("uka_gm_GM");
  }

  /** The number of the hardware port that carries vport nr. */
  static int hportNr(int nr)
  { return FIRST_HPORT + nr % hports.length; }

  /** The hardware port that carries vport nr, opened on first use. */
  static synchronized HPort hport(int nr)
    throws IOException
  {
    // Same modulo as hportNr, so the slot and the opened port number agree.
    int n = nr % hports.length;
    if (hports[n] == null) {
      hports[n] = new HPort(hportNr(nr));
    }
    return hports[n];
  }

  public static synchronized VPort createVPort(int nr)
    throws IOException
  {
    HPort hport = hport(nr);
    // Every vports map is read and changed only under the GM.class lock, here by the static
    // synchronized methods.
    if (hport.vports.containsKey(nr)) {
      throw new IOException("vport "+nr+" is taken");
    }
    VPort vport = new VPort(nr, hport);
    hport.vports.put(nr, vport);
    return vport;
  }

  /** A vport with the lowest free number from FIRST_FREE_VPORT on. */
  static synchronized VPort createVPort()
    throws IOException
  {
    int nr = FIRST_FREE_VPORT;
    // Numbers are scanned upward, so a closed number is handed out again. This may open a new
    // hardware port just to check it.
    while (hport(nr).vports.containsKey(nr)) {
      nr++;
    }
    return createVPort(nr);
  }

  /** Prints the open hardware ports and the vports on each. */
  public static synchronized void gmDump()
  {
    for (int n=0; n<hports.length; n++) {
      if (hports[n] != null) {
        System.out.println("GM: hport "+hports[n].nr+": vports "+hports[n].vports.keySet());
      }
    }
  }

  /** An opened hardware port, whose daemon thread hands each message to its vport's queue. */
  static class HPort
    implements Runnable
  {
    final int nr;
    final long handle;
    final HashMap<Integer,VPort> vports = new HashMap<Integer,VPort>();

    HPort(int nr)
      throws IOException
    {
      this.nr = nr;
      handle = open(nr);
      // open returns 0 when the port can't be had.
      if (handle == 0) {
        throw new IOException("can't open GM port "+nr);
      }
      Thread t = new Thread(this, "GM hport "+nr);
      // The thread blocks in receive forever, so as a daemon it doesn't keep the JVM running.
      t.setDaemon(true);
      t.start();
    }

    public void run()
    {
      // Room for the 4-byte header and the longest message. It is reused for each message, which
      // is why each one is copied before queueing.
      byte[] msg = new byte[4 + MAX_MESSAGE_SIZE];
      for (;;) {
        int len = GM.receive(handle, msg);
        VPort vport;
        synchronized (GM.class) {
          // The first four bytes, big-endian, name the target vport.
          vport = vports.get(BasicIO.extractInt(msg, 0));
        }
        // Messages for a vport that doesn't exist or was closed are dropped.
        if (vport != null) {
          // The header is dropped: len 5 queues a 1-byte message.
          vport.queue.add(Arrays.copyOfRange(msg, 4, len));
        }
      }
    }
  }

  public static class VPort
  {
    public final int vportNr;
    final HPort hport;
    final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();

    VPort(int vportNr, HPort hport)
    {
      this.vportNr = vportNr;
      this.hport = hport;
    }

    public int getVPortNr()
    { return vportNr; }

    public int internalGetHPortNr()
    { return hport.nr; }

    public int getNodeID()
    { return nodeId(hport.handle); }

    public String getHostName()
    { return hostName(hport.handle); }

    public int hostNameToNodeId(String host)
      throws IOException
    {
      int node = GM.hostNameToNodeId(hport.handle, host);
      if (node < 0) {
        throw new IOException("unknown host "+host);
      }
      return node;
    }

    /** Sends len bytes of buf to vport vportNr on node node. */
    public void send(int node, int vportNr, byte[] buf, int off, int len)
      throws IOException
    {
      // 4096 bytes are allowed, and 4097 fail before anything is sent.
      if (len > MAX_MESSAGE_SIZE) {
        throw new IOException("message of "+len+" bytes, more than "+MAX_MESSAGE_SIZE);
      }
      boolean sent;
      // Sends on one hardware port are serialized.
      synchronized (hport) {
        // The peer's hardware port is taken from the target vport number, not from this vport.
        sent = GM.send(hport.handle, node, hportNr(vportNr), vportNr, buf, off, len);
      }
      if (!sent) {
        throw new IOException("can't send to vport "+vportNr+" on node "+node);
      }
    }

    /** Waits for the next message to this vport, copies at most len bytes and returns that. */
    public int receive(byte[] buf, int off, int len)
      throws IOException
    {
      byte[] msg;
      try {
        msg = queue.take();
      } catch (InterruptedException ex) {
        throw new InterruptedIOException();
      }
      // Bytes beyond len are lost and aren't kept for the next receive.
      len = Math.min(len, msg.length);
      System.arraycopy(msg, 0, buf, off, len);
      return len;
    }

    /** Frees the number for another vport. */
    void close()
    {
      synchronized (GM.class) {
        // Later messages to this number are dropped until it is taken again.
        hport.vports.remove(vportNr);
      }
    }
  }

  static native long open(int hportNr);
  static native int nodeId(long hport);
  static native String hostName(long hport);
  static native int hostNameToNodeId(long hport, String host);
  static native boolean send(long hport, int node, int hportNr, int vportNr, byte[] buf,
    int off, int len);
  static native int receive(long hport, byte[] msg);
}
