/*
 * Builds real connections inside one JVM: a helper starts a server, accepts on a second thread
 * while the test thread connects, and the tests check an echo, freeing a vport, failing without a
 * server and a control message round trip. Each test takes its own port number because GM keeps
 * its vports in static state for the JVM's life.
 */
package uka.gm;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.concurrent.FutureTask;

import org.junit.Test;

import uka.gm.GMServer.Connection;

/**
 * Connections within this process, which connects to its own node.
 */
public class ConnectionTest
{
  /** Connects to a new server on port; returns the client's and the server's end. */
  static Connection[] connect(int port)
    throws Exception
  {
    GMServer server = new GMServer(port);
    // Accept runs on another thread because it blocks until connect's request arrives, while
    // connect blocks until accept replies; one thread would wait forever.
    FutureTask<Connection> accepted = new FutureTask<Connection>(server::accept);
    new Thread(accepted).start();
    Connection c = GMServer.connect(server.vport.getNodeID(), port);
    return new Connection[] { c, accepted.get() };
  }

  @Test(timeout=10000)
  public void echoesAndFreesVPort()
    throws Exception
  {
    Connection[] c = connect(0x30);
    c[0].send("ping".getBytes(), 0, 4);
    byte[] buf = new byte[GM.MAX_MESSAGE_SIZE];
    // Receive returns the bytes copied, 4 for "ping", so exactly those go back.
    c[1].send(buf, 0, c[1].receive(buf, 0, buf.length));
    byte[] echo = new byte[GM.MAX_MESSAGE_SIZE];
    assertEquals("ping", new String(echo, 0, c[0].receive(echo, 0, echo.length)));
    int nr = c[0].internalGetVPort().getVPortNr();
    c[0].close();
    // Would throw "is taken" had close not removed the number, so success is the check.
    GM.createVPort(nr);
  }

  @Test(timeout=10000)
  public void connectWithoutServerFails()
  {
    // No server listens on vport 0x31, so connect must throw IOException rather than wait for a
    // reply.
    assertThrows(IOException.class, () -> GMServer.connect(2, 0x31));
  }

  @Test(timeout=10000)
  public void ctrlMsgArrivesWhole()
    throws Exception
  {
    Connection[] c = connect(0x32);
    // 5000000000 exceeds the int range, so the test shows cnt is not cut to 32 bits.
    new GMServerBench.CtrlMsg(GMServerBench.BENCH_EXCHANGE, 5000000000L, 1234).send(c[0]);
    GMServerBench.CtrlMsg msg = GMServerBench.CtrlMsg.receive(c[1]);
    assertEquals(GMServerBench.BENCH_EXCHANGE, msg.type);
    assertEquals(5000000000L, msg.cnt);
    assertEquals(1234, msg.size);
  }
}
