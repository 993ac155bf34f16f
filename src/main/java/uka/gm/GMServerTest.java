/*
 * Stress-tests GMServer connections with many concurrent echo sessions. The server accepts
 * connections forever and echoes cnt messages on each in its own thread. The client runs forty
 * rounds, each opening 100 connections with one thread apiece. Each thread sends random-length
 * messages tagged with its port numbers and checks the echo by CRC32 before adding its byte count
 * to the shared total.
 */
package uka.gm;

import java.util.Random;
import java.util.zip.CRC32;

import uka.gm.GMServer.Connection;
import uka.transport.BasicIO;

public class GMServerTest
{
  public static final int SERVER_PORT = 0x2a;

  /**
   * Echo round trips per connection; Server and Client each loop exactly cnt times, so the counts
   * must agree or one side blocks.
   */
  static int cnt = 100;
  static long allBytes = 0;

  public static void main(String[] args)
    throws Exception
  {
    int n = 0;
    { GM.createVPort(1); }
    final int threadCnt = 100;
    System.out.println("threadCnt="+threadCnt);
    while (n<args.length) {
      if (args[n].equals("-server")) {
        n++;
	GMServer server = new GMServer(SERVER_PORT);
	// Accepts forever, giving each connection its own echo thread; the loop never ends, so later
	// options are not reached.
	for (;;) {
	  Connection c = server.accept();
	  new Thread(new Server(c)).start();
	}
      } else
      if (args[n].equals("-client")) {
        n++;
	Thread[] allThreads = new Thread[threadCnt];
        // Each round connects all threads before joining them; allBytes is cumulative, so later
        // rounds print a growing total.
        for (int loop=0; loop<40; loop++) {
          long start = System.currentTimeMillis();
	  for (int vp=0; vp<threadCnt; vp++) {
	    // nodeNr comes from -peer, which must therefore precede -client.
	    Connection c = GMServer.connect(nodeNr, SERVER_PORT);
	    allThreads[vp] = new Thread(new Client(c));
	    allThreads[vp].start();
	  }
	  for (int vp=0; vp<threadCnt; vp++) {
	    allThreads[vp].join();
	  }
	  long time = System.currentTimeMillis() - start;
	  System.out.println("bytes transmitted: "+allBytes);
	  System.out.println("time elapsed: "+time+"ms");
	}
      } else
      if (args[n].equals("-peer")) {
        n++;
        nodeNr = Integer.parseInt(args[n++]);
      } else {
        // Skips an argument that is no option.
        n++;
      }
    }
  }

  static int nodeNr;

  public static class Server
    implements Runnable
  {
    Connection c;

    public Server(Connection c) 
    { this.c = c; }

    public void run()
    {
      try {
	byte[] buffer = new byte[GM.MAX_MESSAGE_SIZE];
	for (int n=0; n<cnt; n++) {
	  int length = c.receive(buffer, 0, GM.MAX_MESSAGE_SIZE);
	  c.send(buffer, 0, length);
	}
	c.close();
      } catch (Exception ex) {
	ex.printStackTrace();
	System.exit(1);
      }
    }
  }

  public static class Client
    implements Runnable
  {
    Connection c;

    public Client(Connection c) 
    { this.c = c; }

    public void run()
    {
      try {
	byte[] txbuffer = new byte[GM.MAX_MESSAGE_SIZE];
	byte[] rxbuffer = new byte[GM.MAX_MESSAGE_SIZE];
	Random r = new Random(System.currentTimeMillis());
	CRC32 crc = new CRC32();
	long bytes = 0;
	for (int loop=0; loop<cnt; loop++) {
	  //====== SEND
	  int pos = 0;
	  // Prefixes each message with the local hport number, local vport number and peer vport
	  // number, so a mismatched echo can be traced to its sender.
	  pos = BasicIO.insert(txbuffer, pos, c.internalGetVPort().internalGetHPortNr());
	  pos = BasicIO.insert(txbuffer, pos, c.internalGetVPort().getVPortNr());
	  pos = BasicIO.insert(txbuffer, pos, c.getPeerVPortNr());
	  // Random total length from pos up to GM.MAX_MESSAGE_SIZE - 1, so the header always fits; the
	  // bytes after it are random.
	  int length = r.nextInt(GM.MAX_MESSAGE_SIZE-pos)+pos;
	  bytes += length;
	  for (int n=pos; n<length; n++) {
	    txbuffer[n] = (byte) r.nextInt(256);
	  }
	  // The checksum covers the whole sent message and is compared with the echo, so any change in
	  // bytes or length is caught.
	  crc.reset();
	  crc.update(txbuffer, 0, length);
	  long csum = crc.getValue();
	  c.send(txbuffer, 0, length);
	  //====== RECEIVE
	  int rxlength = c.receive(rxbuffer, 0, GM.MAX_MESSAGE_SIZE);
	  crc.reset();
	  crc.update(rxbuffer, 0, rxlength);
	  if (crc.getValue() != csum) {
	    System.err.println("> fromVPort="+(c.internalGetVPort().getVPortNr()));
	    System.err.println("> fromHPort="+(c.internalGetVPort().internalGetHPortNr()));
	    System.err.println("> toVport="+(c.getPeerVPortNr()));
	    int rpos = 0;
	    // Decodes the received header as three ints at offsets 0, 4 and 8, for comparison with the
	    // local values printed above.
	    System.err.println("< fromVPort="+BasicIO.extractInt(rxbuffer, rpos)); rpos+=4;
	    System.err.println("< fromHPort="+BasicIO.extractInt(rxbuffer, rpos)); rpos+=4;
	    System.err.println("< toVport="+BasicIO.extractInt(rxbuffer, rpos)); rpos+=4;
	    throw new InternalError("checksum does not match txlength="+length+", rxlength="+rxlength+".");
	  }
	}
	c.close();
	// Locks on the GMTest class object, the same lock GMTest.Client uses.
	synchronized(GMTest.class)
	{ allBytes += bytes; }
      } catch (Exception ex) {
	ex.printStackTrace();
	System.exit(1);
      }
    }
  }
}
