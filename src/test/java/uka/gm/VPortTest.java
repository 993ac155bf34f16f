/*
 * Checks GM's vport rules in one JVM: a number taken twice, an unknown host, an oversize message,
 * and two vports sharing a hardware port. Each test uses fresh numbers, since vports stay
 * registered.
 */
package uka.gm;

import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.Test;

/**
 * The rules of vports, within this process.
 */
public class VPortTest
{
  @Test
  public void numberTakenTwice()
    throws Exception
  {
    GM.createVPort(20);
    assertThrows(IOException.class, () -> GM.createVPort(20));
  }

  @Test
  public void unknownHost()
    throws Exception
  {
    GM.VPort vport = GM.createVPort(21);
    IOException ex = assertThrows(IOException.class, () -> vport.hostNameToNodeId("nosuchhost"));
    assertTrue(ex.getMessage().contains("nosuchhost"));
  }

  @Test
  public void messageTooLong()
    throws Exception
  {
    GM.VPort vport = GM.createVPort(22);
    int len = GM.MAX_MESSAGE_SIZE + 1;
    // 4097 bytes is rejected before the native send runs.
    assertThrows(IOException.class, () -> vport.send(vport.getNodeID(), 22, new byte[len], 0, len));
  }

  @Test(timeout=10000)
  public void twoVPortsOnOneHPort()
    throws Exception
  {
    GM.VPort a = GM.createVPort(30);
    // 30 % 2 = 32 % 2 = 0, so both sit on hardware port 2.
    GM.VPort b = GM.createVPort(32);
    assertEquals(a.internalGetHPortNr(), b.internalGetHPortNr());
    a.send(a.getNodeID(), 32, new byte[] { 32 }, 0, 1);
    a.send(a.getNodeID(), 30, new byte[] { 30 }, 0, 1);
    byte[] buf = new byte[1];
    // Each vport gets only its own byte, as the header routes it.
    assertEquals(1, b.receive(buf, 0, 1));
    assertEquals(32, buf[0]);
    assertEquals(1, a.receive(buf, 0, 1));
    assertEquals(30, buf[0]);
  }
}
