/*
 * Tests the newer static xml_out_in helpers without a server: the layout of the sp4 request
 * vector, reading sp4 and text answers into four-slot results, and the encoding helpers.
 */
package com.torrazo.j2ee;

import static org.junit.Assert.*;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class XmlOutInTest {

  static Vector result(String answer, boolean binary) throws Exception {
    byte[] b = answer.getBytes();
    // the answer arrives a byte at a time
    ByteArrayInputStream slow = new ByteArrayInputStream(b) {
      public synchronized int read(byte[] buf, int off, int len) { return super.read(buf, off, Math.min(len, 1)); }
      public synchronized int available() { return 0; }
    };
    return xml_out_in.xml2Result(new BufferedInputStream(slow), "S1", binary, b.length);
  }

  @Test
  public void sp4RequestHoldsTheArgumentsVector() {
    Vector args = new Vector();
    args.add(new ArgumentHelper("<arg>", "1", "</arg>", "String"));
    Vector v = xml_out_in.xmlRequestStrGen("Demo", "Prog", args, "X");
    // The arguments vector must sit in the request as one element. The strings on either side of
    // it must end with the opening <arguments> tag and start with the closing tag.
    int i = v.indexOf(args);
    assertEquals("<MgRequest version=\"sp4\">", v.get(0));
    assertTrue(((String) v.get(i - 1)).endsWith("<arguments>"));
    assertTrue(((String) v.get(i + 1)).startsWith("</arguments>"));
  }

  @Test
  public void sp4AnswerIsReadAsErrorTextOrBytes() throws Exception {
    // An answer that starts with MgResponseError becomes ERROR with its code in slot 1. Any other
    // answer is OK, with NONE in slots 1 and 2 and the raw answer in slot 3, as a String or as a
    // byte[] depending on binary.
    assertEquals(Arrays.asList("ERROR", "-131", null, null), result("<MgResponseError code=\"-131\"/>", false));
    assertEquals(Arrays.asList("OK", "NONE", "NONE", "<a>1</a>"), result("<a>1</a>", false));
    Vector bin = result("<a>1</a>", true);
    assertArrayEquals("<a>1</a>".getBytes(), (byte[]) bin.get(3));
  }

  @Test
  public void textResultIsReadAsErrorOrPlainText() throws Exception {
    // In the text form, an error gives its code in slot 1, and any other text is returned as the
    // result in slot 2.
    assertEquals(Arrays.asList("ERROR", "-131", null, null),
        Arrays.asList(xml_out_in.xml2Result(new StringBuffer("<MgResponseError code=\"-131\"/>"), "S1")));
    assertEquals(Arrays.asList("OK", null, "plain text", null),
        Arrays.asList(xml_out_in.xml2Result(new StringBuffer("plain text"), "S1")));
  }

  @Test
  public void encodingHelpersRoundTrip() throws Exception {
    String text = "<Response>x</Response>";
    assertEquals(text, xml_out_in.Encrypt(xml_out_in.Encrypt(text, xml_out_in.EncPass), xml_out_in.EncPass));
    byte[] bytes = {0, 15, 16, 127, -1, -128, -16};
    assertArrayEquals(bytes, xml_out_in.String2byteArr(xml_out_in.byte2String(bytes).toString()));
    // All five XML special characters must survive Str2ValidXml followed by ValidXml2Str.
    String xml = "a<b & \"c\" 'd'>";
    assertEquals(xml, xml_out_in.ValidXml2Str(xml_out_in.Str2ValidXml(xml)));
    byte[] data = new byte[150];
    // Multiplying by 7 wraps the bytes past 127, which covers many values. The encoded text must
    // contain a line break, so the decoder has to skip line breaks.
    for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
    String base64 = xml_out_in.binary_to_transport_xml(data);
    assertTrue(base64.contains("\n"));
    assertArrayEquals(data, xml_out_in.binary_from_transport_xml(new ByteArrayInputStream(base64.getBytes())));
    assertEquals("12345678.5", xml_out_in.DoubletoString(12345678.5, "10.2"));
    // Unlike the older class's test, a small value keeps all its significant digits and its sign
    // despite the "10.2" format.
    assertEquals("0.000100416857632", xml_out_in.DoubletoString(1.00416857632E-4, "10.2"));
    assertEquals("-0.000100416857632", xml_out_in.DoubletoString(-1.00416857632E-4, "10.2"));
  }
}
