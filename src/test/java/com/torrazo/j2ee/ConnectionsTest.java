/*
 * Runs both connections classes from end to end over HTTP against AppServerStub, with the settings
 * they read bound in the JNDI java:comp/env context. One stub server serves all the tests.
 * defaults() resets every setting before and after each test, so a change to servers, timeout,
 * encryption or logging cannot leak into the next test. The helpers sp4 and older each make one
 * round trip, in the vector/stream form and the string form. The tests change the bound server
 * list and URLs to drive failover, timeouts, marking, encryption, debug logging and principal
 * propagation.
 */
package com.torrazo.j2ee;

import static org.junit.Assert.*;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.security.Principal;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.security.auth.x500.X500Principal;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.torrazo.util.SerializeHelper;

import stubs.AppServerStub;

/** Jobs that run against JNDI (Simple-JNDI) and the application server's stand-in. */
public class ConnectionsTest {

  static Context env;
  static URL live;
  /**
   * The older form's result for a success: the stub echoes the argument text "abc" as the result,
   * and slots 1 and 3 stay null.
   */
  static final List<String> OLDER_OK = Arrays.asList("OK", null, "abc", null);

  @BeforeClass
  public static void startServerAndJndi() throws Exception {
    // Port 0 lets the stub take a free port, and the URL is built from the port it returns.
    live = new URL("http://127.0.0.1:" + AppServerStub.start(0, "Demo") + "/");
    env = new InitialContext().createSubcontext("java:comp").createSubcontext("env");
    // The url subcontext is created once here so that defaults and the tests can later rebind
    // url/S1 and url/S2 in it.
    env.createSubcontext("url");
  }

  @AfterClass
  public static void stopServer() {
    AppServerStub.stop();
  }

  @Before
  @After
  public void defaults() throws Exception {
    // rebind works whether or not the name is bound yet, so the same method serves the first setup
    // and every later reset.
    env.rebind("MagicAppservers", "S1");
    env.rebind("url/S1", live);
    env.rebind("CommunicationTimeout", 0);
    env.rebind("Encryption", false);
    env.rebind("DebugTo", "None");
    env.rebind("PropagatePrincipal", false);
  }

  static URL closed() throws Exception {
    // The socket closes when the try block ends, so the returned URL names a loopback port that
    // has just been released, and a connection to it is expected to fail.
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      return new URL("http://127.0.0.1:" + s.getLocalPort() + "/");
    }
  }

  static Vector textArgs() {
    Vector args = new Vector();
    args.add(new ArgumentHelper("<a>", "abc", "</a>", "String"));
    return args;
  }

  static Vector sp4(connections c, String app, Vector args, boolean binary) throws MagicException {
    StringBuffer len = new StringBuffer();
    // RequestExecute writes the answer's length into len, and xml2Result needs that length to know
    // how many bytes to read. When binary is true, slot 3 holds a byte[]; otherwise it holds a
    // String.
    BufferedInputStream in = c.RequestExecute(xml_out_in.xmlRequestStrGen(app, "Prog", args, "X"), true, 0, len);
    return xml_out_in.xml2Result(in, "S1", binary, Integer.parseInt(len.toString()));
  }

  static List<String> older(Magic.j2ee.connections c) throws MagicException {
    Magic.j2ee.xml_out_in x = new Magic.j2ee.xml_out_in();
    return Arrays.asList(x.xml2Result(c.RequestExecute(x.xmlRequestStrGen("Demo", "Prog", "abc", "X"), true, 0), "S1"));
  }

  @Test
  public void sp4RequestIsAnsweredWithTheArgumentBytes() throws Exception {
    // The raw bytes include zero and negative values. The stub echoes every byte between
    // <arguments> and </arguments>, so the expected answer is both arguments' tags and the raw
    // bytes in their order.
    byte[] raw = {0, -1, 10, 60, -128};
    Vector args = textArgs();
    args.add(new ArgumentHelper("<b>", raw, "</b>", "byte[]"));
    ByteArrayOutputStream expected = new ByteArrayOutputStream();
    expected.write("<a>abc</a><b>".getBytes());
    expected.write(raw);
    expected.write("</b>".getBytes());
    connections c = new connections();
    Vector result = sp4(c, "Demo", args, true);
    assertEquals(Arrays.asList("OK", "NONE", "NONE"), result.subList(0, 3));
    assertArrayEquals(expected.toByteArray(), (byte[]) result.get(3));
    // The same connections instance is reused with an application the stub does not serve. The
    // stub answers with code -130, which is read as an ERROR result.
    assertEquals(Arrays.asList("ERROR", "-130", null, null), sp4(c, "Other", args, false));
  }

  @Test(timeout = 30000) // marks left set would make the next call pick forever
  public void failoverTriesAnotherServerAndClearsTheMarks() throws Exception {
    // S2 refuses connections, yet all six rounds must succeed in both forms, so any attempt that
    // reaches S2 must be followed by a try on S1.
    env.rebind("MagicAppservers", "S1,S2");
    env.rebind("url/S2", closed());
    connections c = new connections();
    Magic.j2ee.connections m = new Magic.j2ee.connections();
    for (int i = 0; i < 6; i++) {
      assertEquals("OK", sp4(c, "Demo", textArgs(), false).get(0));
      assertEquals(OLDER_OK, older(m));
    }
    // With both servers closed, both forms must give up with -401.
    env.rebind("url/S1", closed());
    try {
      sp4(c, "Demo", textArgs(), false);
      fail();
    } catch (MagicException e) {
      assertEquals(-401, e.code);
    }
    try {
      older(m);
      fail();
    } catch (MagicException e) {
      assertEquals(-401, e.code);
    }
    // After every server has failed, pointing both names at the live stub must make the next calls
    // succeed again.
    env.rebind("url/S1", live);
    env.rebind("url/S2", live);
    assertEquals("OK", sp4(c, "Demo", textArgs(), false).get(0));
    assertEquals(OLDER_OK, older(m));
    // without firstTime the used connection fails, and the retry must take a new one
    StringBuffer len = new StringBuffer();
    BufferedInputStream in = c.RequestExecute(xml_out_in.xmlRequestStrGen("Demo", "Prog", textArgs(), "X"), false, 0, len);
    assertEquals("OK", xml_out_in.xml2Result(in, "S1", false, Integer.parseInt(len.toString())).get(0));
    // "<MgRequest/>" names no application, so the stub finds an empty name it does not serve and
    // answers with a <Response> error. Only the reply's start is checked.
    assertTrue(m.RequestExecute("<MgRequest/>", false, 0).toString().startsWith("<Response>"));
  }

  @Test
  public void lastErrorIsRethrownWhenEveryServerIsMarked() throws Exception {
    connections c = new connections();
    // With the connection flag set beforehand, both forms must throw a MagicException that carries
    // exactly the code passed as the third argument, -104.
    c.setConnectionFlag(true);
    try {
      c.RequestExecute(xml_out_in.xmlRequestStrGen("Demo", "Prog", textArgs(), "X"), true, -104, new StringBuffer());
      fail();
    } catch (MagicException e) {
      assertEquals(-104, e.code);
    }
    Magic.j2ee.connections m = new Magic.j2ee.connections();
    m.setConnectionFlag(true);
    try {
      m.RequestExecute("<MgRequest/>", true, -104);
      fail();
    } catch (MagicException e) {
      assertEquals(-104, e.code);
    }
  }

  @Test(timeout = 30000)
  public void silentServerTimesOutAndAnotherAnswers() throws Exception {
    try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      // The second socket stays open but never answers. With a one-unit timeout, the call must
      // still succeed through S1, and once S2 is the only server the older form must fail with
      // -401.
      env.rebind("CommunicationTimeout", 1);
      env.rebind("MagicAppservers", "S1,S2");
      env.rebind("url/S2", new URL("http://127.0.0.1:" + silent.getLocalPort() + "/"));
      assertEquals("OK", sp4(new connections(), "Demo", textArgs(), false).get(0));
      assertEquals(OLDER_OK, older(new Magic.j2ee.connections()));
      env.rebind("MagicAppservers", "S2");
      try {
        older(new Magic.j2ee.connections());
        fail();
      } catch (MagicException e) {
        assertEquals(-401, e.code);
      }
    }
  }

  /**
   * The plain answer the stub builds for application Demo with argument text "abc".
   */
  static final String RESPONSE = "<Response><Completed value=\"OK\"/><Result>abc</Result></Response>";

  @Test
  public void textRequestIsAnsweredPlainAndEncrypted() throws Exception {
    assertEquals(OLDER_OK, older(new Magic.j2ee.connections()));
    assertTrue(new connections().RequestExecute("<MgRequest/>", true, 0).toString().startsWith("<Response>"));
    assertTrue(new Magic.j2ee.connections().RequestExecute("<MgRequest/>", true, 0).toString().startsWith("<Response>"));
    // With encryption on, the older form must still give OLDER_OK, and the newer class's text
    // RequestExecute must return the plain RESPONSE. So the request is encrypted on the way out
    // and the answer is decrypted before it is returned.
    env.rebind("Encryption", true);
    assertEquals(OLDER_OK, older(new Magic.j2ee.connections()));
    String request = new xml_out_in().xmlRequestStrGen("Demo", "Prog", "abc", "X");
    assertEquals(RESPONSE, new connections().RequestExecute(request, true, 0).toString());
  }

  @Test
  public void debugToFileLogsRequestAndResponse() throws Exception {
    File log = File.createTempFile("debug", ".log");
    log.deleteOnExit();
    env.rebind("DebugTo", "File:" + log.getPath());
    assertEquals(OLDER_OK, older(new Magic.j2ee.connections()));
    String text = new String(Files.readAllBytes(log.toPath()));
    assertTrue(text.contains("XML request ("));
    assertTrue(text.contains("XML Response ("));
    // Truncating the log leaves only the newer form's entries for the checks that follow.
    Files.write(log.toPath(), new byte[0]);
    connections c = new connections();
    assertEquals(Arrays.asList("OK", "NONE", "NONE", "<a>abc</a>"), sp4(c, "Demo", textArgs(), false));
    assertEquals(Arrays.asList("ERROR", "-130", null, null), sp4(c, "Other", textArgs(), false));
    text = new String(Files.readAllBytes(log.toPath()));
    assertTrue(text.contains("XML request ("));
    // The stub's error answer must appear in the log exactly as it was sent.
    assertTrue(text.contains("<MgResponseError code=\"-130\"/>"));
  }

  static String joined(Vector request) {
    StringBuilder sb = new StringBuilder();
    // Only the String parts of the request vector are kept, so objects embedded in it are skipped
    // and the text can be searched.
    for (Object part : request) if (part instanceof String) sb.append(part);
    return sb.toString();
  }

  @Test
  public void principalIsPropagatedSerializedOrByName() throws Exception {
    env.rebind("PropagatePrincipal", true);
    Principal p = new X500Principal("CN=bob");
    String request = joined(xml_out_in.xmlRequestStrGen("Demo", "Prog", new Vector(), "X", false, p));
    // 11 is the length of "<principal>". The base64 between the tags is decoded and deserialized,
    // and the result must equal the original X500Principal.
    String base64 = request.substring(request.indexOf("<principal>") + 11, request.indexOf("</principal>"));
    byte[] data = xml_out_in.binary_from_transport_xml(new ByteArrayInputStream(base64.getBytes()));
    assertEquals(p, SerializeHelper.DeserializeObject(data));
    // A lambda Principal is not Serializable, so the request must fall back to the principal's
    // name inside container_data/identity.
    Principal unserializable = () -> "alice";
    request = joined(xml_out_in.xmlRequestStrGen("Demo", "Prog", new Vector(), "X", false, unserializable));
    assertTrue(request.contains("<container_data><identity>alice</identity></container_data>"));
  }
}
