package uka.gm;

import java.io.IOException;

import uka.transport.BasicIO;

/**
 * Connections between vports: a server listens on the vport of its port number, and each
 * connection takes a fresh vport on either side.
 */
public class GMServer
{
  GM.VPort vport;

  public GMServer(int port)
    throws IOException
  { vport = GM.createVPort(port); }

  /** Waits for the next request and answers it from a fresh vport. */
  public Connection accept()
    throws IOException
  {
    // Request: the client's node id, then its fresh vport number, as big-endian ints.
    byte[] msg = new byte[8];
    vport.receive(msg, 0, msg.length);
    Connection c = new Connection(GM.createVPort(), BasicIO.extractInt(msg, 0),
      BasicIO.extractInt(msg, 4));
    // The 4-byte reply, the new vport's number, goes to the client's vport through c.
    BasicIO.insert(msg, 0, c.vport.vportNr);
    c.send(msg, 0, 4);
    return c;
  }

  /** Sends this node and a fresh vport to the server, and waits for its vport's number. */
  public static Connection connect(int node, int port)
    throws IOException
  {
    GM.VPort vport = GM.createVPort();
    byte[] msg = new byte[8];
    int pos = BasicIO.insert(msg, 0, vport.getNodeID());
    pos = BasicIO.insert(msg, pos, vport.vportNr);
    // Sent to the vport numbered port, on which the server listens.
    vport.send(node, port, msg, 0, pos);
    // The reply arrives on this fresh vport, apart from any other traffic.
    vport.receive(msg, 0, 4);
    return new Connection(vport, node, BasicIO.extractInt(msg, 0));
  }

  public static class Connection
  {
    GM.VPort vport;
    int node;
    int peerVPortNr;

    Connection(GM.VPort vport, int node, int peerVPortNr)
    {
      this.vport = vport;
      this.node = node;
      this.peerVPortNr = peerVPortNr;
    }

    public void send(byte[] buf, int off, int len)
      throws IOException
    { vport.send(node, peerVPortNr, buf, off, len); }

    public int receive(byte[] buf, int off, int len)
      throws IOException
    { return vport.receive(buf, off, len); }

    /**
     * Frees only the local vport; the peer is not told.
     */
    public void close()
    { vport.close(); }

    public GM.VPort internalGetVPort()
    { return vport; }

    public int getPeerVPortNr()
    { return peerVPortNr; }
  }
}
