/*
 * Measures raw GM virtual-port throughput with paired echo loops. The server side receives cnt
 * messages and sends each back to the peer node. The client side sends cnt full-size messages,
 * waiting for an echo after each. Extra threads on ports 2 to threadCnt are started only when
 * threadCnt exceeds 1, and the main thread always uses port 1.
 */
package uka.gm;

import java.io.IOException;
import java.util.Random;
import java.util.zip.CRC32;

public class GMTest
{
  static long allBytes = 0;

  public static void main(String[] args)
    throws Exception
  {
    int n = 0;
    GM.VPort p = GM.createVPort(1);
    final int threadCnt = 1;
    System.out.println("threadCnt="+threadCnt);
    System.out.println("nodeID="+p.getNodeID());
    System.out.println("hostName="+p.getHostName());
    while (n<args.length) {
      if (args[n].equals("-server")) {
        n++;
	// With threadCnt 1 this loop runs zero times, leaving only the main thread's server on port 1.
	for (int vp=2; vp<=threadCnt; vp++) {
	  new Thread(new Server(vp)).start();
	}
	new Server(p).run();
	GM.gmDump();
      } else
      if (args[n].equals("-client")) {
        n++;
        long start = System.currentTimeMillis();
	// Indexed by vport number, so slots 0 and 1 stay unused.
	Thread[] allThreads = new Thread[threadCnt+1];
	for (int vp=2; vp<=threadCnt; vp++) {
	  allThreads[vp] = new Thread(new Client(vp));
	  allThreads[vp].start();
	}
	new Client(p).run();
	for (int vp=2; vp<=threadCnt; vp++) {
	  allThreads[vp].join();
	}
	long time = System.currentTimeMillis() - start;
	System.out.println("bytes transmitted: "+allBytes);
	System.out.println("time elapsed: "+time+"ms");
	GM.gmDump();
      } else
      if (args[n].equals("-peer")) {
        n++;
        // Resolves the peer host name to a node id; it must come before -server or -client, which
        // read nodeNr.
        nodeNr = p.hostNameToNodeId(args[n++]);
	System.out.println("peerID="+nodeNr);
      } else {
        // Skips an argument that is no option.
        n++;
      }
    }
  }

  /**
   * Messages per thread; the server's echo count and the client's round-trip count must match or
   * one side blocks.
   */
  static int cnt = 10000;
  static int nodeNr;

  public static class Server
    implements Runnable
  {
    GM.VPort vport;

    public Server(int vportNr)
      throws IOException
    { this(GM.createVPort(vportNr)); }

    public Server(GM.VPort vport) 
    { this.vport = vport; }

    public void run()
    {
      try {
	byte[] buffer = new byte[GM.MAX_MESSAGE_SIZE];
	for (int n=0; n<cnt; n++) {
	  int length = vport.receive(buffer, 0, GM.MAX_MESSAGE_SIZE);
	  // Replies to the same vport number on the peer node, so both machines must use matching port
	  // numbers.
	  vport.send(nodeNr, vport.vportNr, buffer, 0, length);
	}
      } catch (Exception ex) {
	ex.printStackTrace();
	System.exit(1);
      }
    }
  }

  public static class Client
    implements Runnable
  {
    GM.VPort vport;

    public Client(int vportNr)
      throws IOException
    { this(GM.createVPort(vportNr)); }

    public Client(GM.VPort vport) 
    { this.vport = vport; }

    public void run()
    {
      try {
	byte[] txbuffer = new byte[GM.MAX_MESSAGE_SIZE];
	byte[] rxbuffer = new byte[GM.MAX_MESSAGE_SIZE];
	Random r = new Random(System.currentTimeMillis());
	CRC32 crc = new CRC32();
	long bytes = 0;
	for (int loop=0; loop<cnt; loop++) {
	  // Always sends full-size messages, so each client thread adds cnt × GM.MAX_MESSAGE_SIZE
	  // bytes to the total.
	  int length = GM.MAX_MESSAGE_SIZE;
	  bytes += length;
	  vport.send(nodeNr, vport.vportNr, txbuffer, 0, length);
	  vport.receive(rxbuffer, 0, GM.MAX_MESSAGE_SIZE);
	}
	synchronized(GMTest.class)
	{ allBytes += bytes; }
      } catch (Exception ex) {
	ex.printStackTrace();
	System.exit(1);
      }
    }
  }
}
