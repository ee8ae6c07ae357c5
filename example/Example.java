package example;

import java.net.URL;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;

import com.torrazo.j2ee.ArgumentHelper;
import com.torrazo.j2ee.connections;
import com.torrazo.j2ee.xml_out_in;

/**
 * A J2EE caller in short. Arguments: server URL, application, program.
 * Run it against the stand-in: java stubs/AppServerStub.java 8090 Demo, then
 * mvn -q test-compile exec:java -Dexec.args="http://127.0.0.1:8090/ Demo Prog"
 */
public class Example {

  public static void main(String[] args) throws Exception {
    // The container's part: the JNDI environment, here from Simple-JNDI.
    Context env = new InitialContext().createSubcontext("java:comp").createSubcontext("env");
    // The connection classes read the server list from MagicAppservers and each listed name's URL
    // from url/<name>, so S1 must match in both bindings.
    env.createSubcontext("url").bind("S1", new URL(args[0]));
    env.bind("MagicAppservers", "S1");

    // The sp4 form: a text and a byte[] argument, a binary answer.
    Vector arguments = new Vector();
    arguments.add(new ArgumentHelper("<Arg>", "hello", "</Arg>", "String"));
    arguments.add(new ArgumentHelper("<Bin>", "bytes".getBytes(), "</Bin>", "byte[]"));
    connections conn = new connections();
    StringBuffer length = new StringBuffer();
    // RequestExecute writes the answer's byte count into length, and xml2Result reads exactly that
    // many bytes. The 0 is the error code thrown if every server is marked.
    java.io.BufferedInputStream answer = conn.RequestExecute(xml_out_in.xmlRequestStrGen(args[1], args[2], arguments, "X"), true, 0, length);
    System.out.println("sp4: " + xml_out_in.xml2Result(answer, "S1", false, Integer.parseInt(length.toString())));

    // The older form: a text request and answer.
    Magic.j2ee.xml_out_in older = new Magic.j2ee.xml_out_in();
    // The older form returns the whole answer as text, so it needs no length buffer.
    StringBuffer response = new Magic.j2ee.connections().RequestExecute(older.xmlRequestStrGen(args[1], args[2], "hello", "X"), true, 0);
    System.out.println("older: " + java.util.Arrays.asList(older.xml2Result(response, "S1")));
  }
}
