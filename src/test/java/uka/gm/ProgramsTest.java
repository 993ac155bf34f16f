/*
 * Runs the programs as separate JVMs on the built classes and native library, each with GM_HOST
 * naming its node. A server starts first and is polled until its GM port shows up, a client then
 * runs to its end, and tests count matches in the captured outputs; the @After method kills any
 * server still running.
 */
package uka.gm;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

/**
 * Runs the programs as their users do: a server as node1, then a client as node2.
 */
public class ProgramsTest
{
  File serverOut;
  File clientOut;
  Process server;

  /** Starts a program as node host, with its output in out. */
  static Process start(String host, File out, String... args)
    throws Exception
  {
    List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home")+"/bin/java",
      "-cp", "target/classes", "-Djava.library.path=target/native"));
    cmd.addAll(Arrays.asList(args));
    // Stderr joins stdout in the file, so counts see error lines too and no pipe fills.
    ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out);
    pb.environment().put("GM_HOST", host);
    return pb.start();
  }

  /** Starts the server program and waits until it has opened hardware port hport. */
  void startServer(int hport, String... args)
    throws Exception
  {
    server = start("node1", serverOut = File.createTempFile("server", ".out"), args);
    // Polls every 50 ms for a Unix socket named with @gm-1- and the hardware port, so the client
    // never starts too early; only the test timeout ends this loop if it never appears.
    while (!Files.readString(Paths.get("/proc/net/unix")).contains("@gm-1-"+hport)) {
      Thread.sleep(50);
    }
  }

  /** Runs the client program to its end and returns its exit status. */
  int runClient(String... args)
    throws Exception
  {
    return start("node2", clientOut = File.createTempFile("client", ".out"), args).waitFor();
  }

  /**
   * Counts matches over the whole output, not lines.
   */
  static long count(File out, String regex)
    throws Exception
  { return Pattern.compile(regex).matcher(Files.readString(out.toPath())).results().count(); }

  @After
  public void stopServer()
    throws Exception
  {
    if (server != null) {
      // Null when a test started no server; waiting keeps the next test from meeting a live one.
      server.destroyForcibly().waitFor();
    }
  }

  @Test(timeout=10000)
  public void pinTestFindsArrayPinned()
    throws Exception
  {
    assertEquals(0, start("node3", File.createTempFile("pin", ".out"), "uka.gm.PinTest").waitFor());
  }

  @Test(timeout=60000)
  public void gmTestEchoes()
    throws Exception
  {
    startServer(3, "uka.gm.GMTest", "-peer", "node2", "-server");
    assertEquals(0, runClient("uka.gm.GMTest", "-peer", "node1", "-client"));
    assertEquals(0, server.waitFor());
    // Multiplication binds first, so this matches "bytes transmitted: 40960000" for 10000 times
    // 4096.
    assertEquals(1, count(clientOut, "bytes transmitted: "+10000*GM.MAX_MESSAGE_SIZE+"\n"));
    // Vport 1 lies on hardware port 2 + 1 % 2 = 3, the port startServer waits for.
    assertEquals(1, count(clientOut, "GM: hport 3: vports \\[1\\]"));
    assertEquals(1, count(serverOut, "GM: hport 3: vports \\[1\\]"));
  }

  @Test(timeout=180000)
  public void gmServerTestEchoes()
    throws Exception
  {
    startServer(2, "uka.gm.GMServerTest", "-server");
    assertEquals(0, runClient("uka.gm.GMServerTest", "-peer", "1", "-client"));
    assertEquals(40, count(clientOut, "time elapsed: \\d+ms"));
  }

  @Test(timeout=60000)
  public void gmServerBenchMeasures()
    throws Exception
  {
    startServer(2, "uka.gm.GMServerBench", "-server");
    assertEquals(0, runClient("uka.gm.GMServerBench", "-peer", "1", "-client"));
    assertEquals(0, server.waitFor());
    // Each Timer.eval prints one " MB/s", so this counts measurements.
    assertEquals(36, count(clientOut, " MB/s"));
    assertEquals(1, count(serverOut, "done\\."));
  }
}
