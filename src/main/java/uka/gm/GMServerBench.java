/*
 * Benchmarks GM message passing between a Server and a Client process. They are linked by a
 * control connection and a data connection. For each enabled benchmark type and each message
 * length, the client sends a CtrlMsg with the round count and length. Both sides then run the same
 * number of data rounds, and the server replies with one byte on the control connection. The
 * client times each batch up to that reply, and a final BENCH_EXIT message ends the server.
 */
package uka.gm;

import java.io.IOException;
import java.util.Random;

import uka.bench.Timer;
import uka.gm.GMServer.Connection;
import uka.transport.BasicIO;

public class GMServerBench
{
  /**
   * Control records and benchmark data use two separate GM server ports; both sides open them in
   * the same order, control first.
   */
  public static final int CTRL_SERVER_PORT = 0x01;
  public static final int SERVER_PORT = 0x02;

  /**
   * Type codes travel in the first byte of a CtrlMsg; the client walks codes 1 through 4 in
   * numeric order, so benchmark codes must stay contiguous.
   */
  public static final byte BENCH_PINGPONG = 0x01;
  public static final byte BENCH_PINGACK  = 0x02;
  public static final byte BENCH_EXCHANGE     = 0x03;
  public static final byte BENCH_SENDRECEIVE     = 0x04;

  public static final byte BENCH_EXIT = (byte)0xff;

  static long allBytes = 0;

  /**
   * Fixed-size control record that tells the server which benchmark to run, how many rounds (cnt)
   * and which message length (size).
   */
  public static class CtrlMsg
  {
    byte type;
    long cnt;
    int  size;

    public CtrlMsg(byte type, long cnt, int size)
    {
      this.type = type;
      this.cnt  = cnt;
      this.size = size;
    }

    public void send(Connection c)
      throws IOException
    {
      // Fields are packed as type, cnt, size in this order; receive reads them back at offsets 0,
      // 1 and 9.
      byte[] buffer = new byte[SIZE];
      int pos = 0;
      pos = BasicIO.insert(buffer, pos, type);
      pos = BasicIO.insert(buffer, pos, cnt);
      pos = BasicIO.insert(buffer, pos, size);
      c.send(buffer, 0, buffer.length);
    }

    public static CtrlMsg receive(Connection c)
      throws IOException
    {
      byte[] buffer = new byte[SIZE];
      c.receive(buffer, 0, buffer.length);
      int pos = 0;
      // Offsets 0, 1 and 9 mirror the layout written by send.
      byte type = BasicIO.extractByte(buffer, pos); pos += 1;
      long cnt  = BasicIO.extractLong(buffer, pos); pos += 8;
      int  size = BasicIO.extractInt(buffer, pos); pos += 4;
      return new CtrlMsg(type, cnt, size);
    }

    /**
     * 1 byte type + 8 byte long count + 4 byte int size = 13 bytes.
     */
    public static final int SIZE = 1 + 8 + 4;
  }

  static int peer;
  /**
   * Message lengths measured for every enabled benchmark, from 1 byte up to the largest GM
   * message.
   */
  static int[] sizes = {  1, 16, 64, 128, 256, 512, 1024, 2048, GM.MAX_MESSAGE_SIZE };
  static int startSize = 1;
  static int stopSize  = GM.MAX_MESSAGE_SIZE;

  /**
   * All benchmarks run by default; each matching command-line option clears one flag.
   */
  public static boolean DO_PING_PONG     = true;
  public static boolean DO_PING_ACK      = true;
  public static boolean DO_EXCHANGE      = true;
  public static boolean DO_SEND_RECEIVE  = true;

  public static void main(String[] args)
    throws Exception
  {
    // Options are handled strictly left to right, and -server and -client start their run
    // immediately. So -peer and any disabling options must come before -client; for example,
    // "-peer 3 -exchange -client" skips the exchange benchmark against node 3.
    for (int n=0; n<args.length;) {
      if (args[n].equals("-server")) {
        n+=1;
	Server server = new Server(); server.run();
      } else
      if (args[n].equals("-client")) {
        n+=1;
	Client client = new Client(); client.run();
      } else
      if (args[n].equals("-peer")) {
        n+=1;
        // Consumes the next argument as the peer node number; a missing or non-numeric value
        // throws.
        peer = Integer.parseInt(args[n++]);
      } else
      if (args[n].equals("-pingpong")) {
        n+=1;
	DO_PING_PONG = false;
      } else
      if (args[n].equals("-pingack")) {
        n+=1;
	DO_PING_ACK = false;
      } else
      if (args[n].equals("-exchange")) {
        n+=1;
	DO_EXCHANGE = false;
      } else
      if (args[n].equals("-sendreceive")) {
        n+=1;
	DO_SEND_RECEIVE = false;
      } else {
        // Skips an argument that is no option.
        n+=1;
      }
    }
  }

  public static class Server
    implements Runnable
  {
    public void run()
    {
      try {
	// Accepts the control connection before the data connection, matching the client's connect
	// order; accept blocks until the client arrives.
	GMServer ctrl_server = new GMServer(CTRL_SERVER_PORT);
	GMServer s_server = new GMServer(SERVER_PORT);
	System.out.println("Server: accepting connection.");
	Connection ctrlc = ctrl_server.accept();
	Connection c = s_server.accept();
	System.out.println("Server: got connection.");
	byte[] rxbuffer = new byte[GM.MAX_MESSAGE_SIZE];
	byte[] txbuffer = new byte[GM.MAX_MESSAGE_SIZE];
	byte[] result   = new byte[1];
	Random r = new Random(System.currentTimeMillis());
	// Fills the send buffer once with random bytes; only the exchange case sends from it.
	for (int n=0; n<txbuffer.length; n++) {
	  txbuffer[n] = (byte) r.nextInt(256);
	}
	for (;;) {
	  { // wait for control message.
	    CtrlMsg msg = CtrlMsg.receive(ctrlc);
	    System.out.print(".");
	    switch(msg.type) {
	      case BENCH_EXIT: System.out.println("done."); return;
	      // Echoes each message back with its received length, so the client sees a full round
	      // trip.
	      case BENCH_PINGPONG: {
		for (long n=0; n<msg.cnt; n++) {
		  int length = c.receive(rxbuffer, 0, GM.MAX_MESSAGE_SIZE);
		  c.send(rxbuffer, 0, length);
		}
		break;
	      }
	      // Answers each message with a single byte instead of echoing it.
	      case BENCH_PINGACK: {
		for (long n=0; n<msg.cnt; n++) {
		  int length = c.receive(rxbuffer, 0, GM.MAX_MESSAGE_SIZE);
		  c.send(result, 0, 1);
		}
		break;
	      }
	      // Sends msg.size bytes and then receives; the client also sends first, so each round
	      // both sides transmit one message.
	      case BENCH_EXCHANGE: {
		for (long n=0; n<msg.cnt; n++) {
		  c.send(txbuffer, 0, msg.size);
		  c.receive(rxbuffer, 0, GM.MAX_MESSAGE_SIZE);
		}
		break;
	      }
	      case BENCH_SENDRECEIVE: {
		for (long n=0; n<msg.cnt; n++) {
	          c.receive(rxbuffer, 0, GM.MAX_MESSAGE_SIZE);
		}
		break;
	      }
	    }
	    // This one-byte reply tells the client all msg.cnt rounds were consumed; the client stops
	    // its timer only after it arrives.
	    ctrlc.send(result, 0, 1);
	  }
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
    public void run()
    {
      try {
	byte[] txbuffer = new byte[GM.MAX_MESSAGE_SIZE];
	byte[] rxbuffer = new byte[GM.MAX_MESSAGE_SIZE];
	Random r = new Random(System.currentTimeMillis());
	for (int n=0; n<txbuffer.length; n++) {
	  txbuffer[n] = (byte) r.nextInt(256);
	}
	System.out.println("Client: contacting server.");
	Connection ctrl = GMServer.connect(peer, CTRL_SERVER_PORT);
	Connection c = GMServer.connect(peer, SERVER_PORT);
	System.out.println("Client: starting benchmark.");
	Timer timer = new Timer(10);
	String name = null;
	// Visits each type in numeric order; a continue inside the switch skips a disabled type, so
	// name is set only for types that run.
	for (byte type=BENCH_PINGPONG; type <= BENCH_SENDRECEIVE; type++) {
	  switch(type) {
	  case BENCH_PINGPONG: if (!DO_PING_PONG) continue; else name = "ping-pong"; break;
	  case BENCH_PINGACK:  if (!DO_PING_ACK) continue;  else name = "ping-ack";  break;
	  case BENCH_EXCHANGE: if (!DO_EXCHANGE) continue;  else name = "exchange";     break;
	  case BENCH_SENDRECEIVE: if (!DO_SEND_RECEIVE) continue;  else name = "send-receive";     break;
	  }
	  for (int n=0; n<sizes.length; n++) {
	    int len = sizes[n];
	    // The timer decides the repetition count. Each repetition announces cnt and len to the
	    // server before any data flows, so both loops run the same number of rounds.
	    for (timer.reset(len); timer.again();) {
	      long cnt = timer.start();
	      { // send control msg.
		new CtrlMsg(type, cnt, len).send(ctrl);
	      }
	      switch (type) {
	        case BENCH_PINGPONG: {
		  for (int loop=0; loop<cnt; loop++) {
		    c.send(txbuffer, 0, len);
		    int length = c.receive(rxbuffer, 0, GM.MAX_MESSAGE_SIZE);
		  }
		  break;
		}
	        case BENCH_PINGACK: {
		  for (int loop=0; loop<cnt; loop++) {
		    c.send(txbuffer, 0, len);
		    int length = c.receive(rxbuffer, 0, GM.MAX_MESSAGE_SIZE);
		  }
		  break;
		}
	        case BENCH_EXCHANGE: {
		  for (int loop=0; loop<cnt; loop++) {
		    c.send(txbuffer, 0, len);
	            int length = c.receive(rxbuffer, 0, GM.MAX_MESSAGE_SIZE);
		  }
		  break;
		}
	        // Only streams messages; the server receives them silently, so synchronisation comes
	        // solely from the control reply below.
	        case BENCH_SENDRECEIVE: {
		  for (int loop=0; loop<cnt; loop++) {
		    c.send(txbuffer, 0, len);
		  }
		  break;
		}
	      }
	      byte result[] = new byte[1];
	      // Waiting for the server's answer before stopping the timer makes each measurement
	      // include the server finishing its side.
	      ctrl.receive(result,0,1); // control message answer.
	      timer.stop();
	    }
	    timer.eval(name+" "+len+"b");
	  }
	  System.out.println("");
	}
	{ // send exit control message.
	  // Makes the server leave its loop; without it the server stays blocked waiting for the next
	  // control message.
	  new CtrlMsg(BENCH_EXIT, 0, 0).send(ctrl);
	}
      } catch (Exception ex) {
	ex.printStackTrace();
	System.exit(1);
      }
    }
  }
}
