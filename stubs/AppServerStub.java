/*
 * Stand-in for the application server, for tests and the example: not the real server. It serves
 * the applications named when it starts, on 127.0.0.1, and answers each request from the request
 * itself. Start by hand: java stubs/AppServerStub.java PORT APP...
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AppServerStub {

  static final String PASS = "MagicJ2EE_Enc_Pass";
  static HttpServer server;

  public static void main(String[] args) throws IOException {
    int port = start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
    System.out.println("Application server stand-in on http://127.0.0.1:" + port + "/");
  }

  /** Starts serving the applications; port 0 picks a free one. Returns the bound port. */
  public static int start(int port, String... apps) throws IOException {
    List<String> served = Arrays.asList(apps);
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> answer(exchange, served));
    server.start();
    return server.getAddress().getPort();
  }

  public static void stop() {
    server.stop(0);
  }

  static void answer(HttpExchange exchange, List<String> served) throws IOException {
    byte[] request = exchange.getRequestBody().readAllBytes();
    // ISO-8859-1 maps each byte to one char, so indexes in the text are indexes in the bytes.
    String text = new String(request, StandardCharsets.ISO_8859_1);
    byte[] response;
    if (text.startsWith("<MgRequest version=\"sp4\">")) {
      if (served.contains(between(text, "<application name=\"", "\"")))
        response = Arrays.copyOfRange(request, text.indexOf("<arguments>") + "<arguments>".length(), text.lastIndexOf("</arguments>"));
      else
        response = "<MgResponseError code=\"-130\"/>".getBytes(StandardCharsets.ISO_8859_1);
    } else {
      boolean encrypted = text.contains("<Enc=\"Y\"/>");
      String body = encrypted ? xor(unhex(between(text, "<Enc=\"Y\"/>", "</MgRequest>")), PASS) : text;
      String result = served.contains(between(body, "<application name=\"", "\""))
          ? "<Response><Completed value=\"OK\"/><Result>" + between(body, "<arguments>", "</arguments>") + "</Result></Response>"
          : "<Response><Completed value=\"ERROR\"/><Error code=\"-130\"/></Response>";
      response = (encrypted ? hex(xor(result, PASS)) : result).getBytes(StandardCharsets.ISO_8859_1);
    }
    exchange.sendResponseHeaders(200, response.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(response);
    }
  }

  static String between(String text, String open, String close) {
    int start = text.indexOf(open);
    if (start < 0) return "";
    start += open.length();
    int end = text.indexOf(close, start);
    return end < 0 ? "" : text.substring(start, end);
  }

  static String xor(String text, String pass) {
    char[] chars = text.toCharArray();
    for (int i = 0; i < chars.length; i++) chars[i] ^= pass.charAt(i % pass.length());
    return new String(chars);
  }

  static String hex(String text) {
    StringBuilder sb = new StringBuilder();
    for (byte b : text.getBytes(StandardCharsets.UTF_8)) sb.append(String.format("%02x", b & 0xff));
    return sb.toString();
  }

  static String unhex(String hex) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    for (int i = 0; i + 1 < hex.length(); i += 2) bytes.write(Integer.parseInt(hex.substring(i, i + 2), 16));
    return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
  }
}
