/*
 * Checks the older text-form xml_out_in without a server: building a request string plain or
 * encrypted, splitting a response string into a four-slot array, and its encoding and number
 * helpers. Each test builds its input inline and compares it with literal expected values.
 */
package Magic.j2ee;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import com.torrazo.j2ee.MagicException;

public class XmlOutInTest {

  /**
   * The inner request expected for application Demo, program Prog, argument text <arg>1</arg> and
   * picture X; both assertions in the first test wrap it.
   */
  static final String BODY = "<application name=\"Demo\"/><program name=\"Prog\"/><arguments><arg>1</arg></arguments><return picture=\"X\"/>";

  @Test
  public void requestIsPlainOrEncryptedHex() {
    xml_out_in x = new xml_out_in();
    assertEquals("<MgRequest><Enc=\"N\"/>" + BODY + "</MgRequest>", x.xmlRequestStrGen("Demo", "Prog", "<arg>1</arg>", "X", false));
    // The expected encrypted body encrypts BODY with EncPass and then writes the bytes as hex
    // through byte2String, so the test fixes that order (encrypt, then hex) rather than any
    // literal bytes.
    String hex = xml_out_in.byte2String(xml_out_in.Encrypt(BODY, xml_out_in.EncPass).getBytes()).toString();
    assertEquals("<MgRequest><Enc=\"Y\"/>" + hex + "</MgRequest>", x.xmlRequestStrGen("Demo", "Prog", "<arg>1</arg>", "X", true));
  }

  @Test
  public void resultIsReadFromTheResponse() throws Exception {
    // The asserted slots are: 0 the completion value, 1 the error code, 2 the result text and 3
    // the error text; a slot the response does not fill stays null.
    assertEquals(Arrays.asList("OK", null, "abc", null),
        Arrays.asList(new xml_out_in().xml2Result(new StringBuffer("<Response><Completed value=\"OK\"/><Result>abc</Result></Response>"), "S1")));
    String[] err = new xml_out_in().xml2Result(new StringBuffer("<Response><Completed value=\"ERROR\"/><Error code=\"-131\"/></Response>"), "S1");
    assertEquals("-131", err[1]);
    // Input that is not XML must raise MagicException with code -400 instead of returning an
    // array.
    try {
      new xml_out_in().xml2Result(new StringBuffer("not xml"), "S1");
      fail();
    } catch (MagicException e) {
      assertEquals(-400, e.code);
    }
  }

  @Test
  public void reusedInstanceStartsEachResultAfresh() throws Exception {
    xml_out_in x = new xml_out_in();
    assertEquals(Arrays.asList("ERROR", "-133", null, null),
        Arrays.asList(x.xml2Result(new StringBuffer("<Response><Completed value=\"ERROR\"/><Error code=\"-133\"/></Response>"), "S1")));
    assertEquals(Arrays.asList("OK", null, "abc", null),
        Arrays.asList(x.xml2Result(new StringBuffer("<Response><Completed value=\"OK\"/><Result>abc</Result></Response>"), "S1")));
    assertEquals(Arrays.asList("ERROR", null, null, "Disk full"),
        Arrays.asList(x.xml2Result(new StringBuffer("<Response><Completed value=\"ERROR\"/><Error text=\"Disk full\"/></Response>"), "S1")));
  }

  @Test
  public void encodingHelpersRoundTrip() {
    // Encrypt applied twice with the same key must return the input, so it must be its own
    // inverse.
    assertEquals("abc", xml_out_in.Encrypt(xml_out_in.Encrypt("abc", xml_out_in.EncPass), xml_out_in.EncPass));
    byte[] bytes = {0, 15, 16, 127, -1, -128};
    assertArrayEquals(bytes, xml_out_in.String2byteArr(xml_out_in.byte2String(bytes).toString()));
    // With the "10.2" format, 12345678.5 keeps its single decimal, 3.14159 rounds to 3.14, 3.051
    // rounds to 3.05, and 3.999 rounds up to 4.00 with its trailing zeros kept. With "10.6",
    // 1.004...E-4 becomes 0.000100.
    assertEquals("12345678.5", xml_out_in.DoubletoString(12345678.5, "10.2"));
    assertEquals("3.14", xml_out_in.DoubletoString(3.14159, "10.2"));
    assertEquals("0.000100", xml_out_in.DoubletoString(1.00416857632E-4, "10.6"));
    assertEquals("3.05", xml_out_in.DoubletoString(3.051, "10.2"));
    assertEquals("4.00", xml_out_in.DoubletoString(3.999, "10.2"));
    assertEquals("-4.00", xml_out_in.DoubletoString(-3.999, "10.2"));
  }
}
