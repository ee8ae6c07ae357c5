/*
 * Checks that MagicException's message is the text for its code followed by the given detail, that
 * code -138 uses the detail alone, and that an unknown code gets a generic text.
 */
package com.torrazo.j2ee;

import static org.junit.Assert.*;

import org.junit.Test;

public class MagicExceptionTest {

  @Test
  public void messageIsTheTextOfTheCode() {
    assertEquals("Program Not Found.   S1 is: http://h/", new MagicException(-131, "S1 is: http://h/").getMessage());
    assertEquals("Runtime error text", new MagicException(-138, "Runtime error text").toString());
    assertEquals("UNKNOWN Error.   S1 is: http://h/", new MagicException(-999, "S1 is: http://h/").getMessage());
  }
}
