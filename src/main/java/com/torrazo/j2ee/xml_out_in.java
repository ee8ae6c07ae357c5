package com.torrazo.j2ee;

import com.torrazo.util.SerializeHelper;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;

import nanoxml.XMLElement;

/**
 * Builds request text for the server and reads its responses. Everything is static except the two
 * String overloads of xmlRequestStrGen.
 */
public class xml_out_in
{
  public static final String EncPass = "MagicJ2EE_Enc_Pass";
  /**
   * Parallel to xmlAliases: entry i is escaped as xmlAliases[i]. "&" must stay first here, so that
   * the "&" of aliases added later is not escaped again.
   */
  private static final String[] xmlCharacters = {"&", "'", ">", "<", "\""};
  private static final String[] xmlAliases = {"&amp;", "&apos;", "&gt;", "&lt;", "&quot;" };
  
  /** "Function Encrypt":
   *           XORs each character of the argument with the matching character of the pass.
   *@param Argument - String, will contain the argument
   *       EncPass - String, will contain the pass
   *@rsp - String, will contain the encrypted string
   */
  public static String Encrypt (String Argument, String EncPass)
  {
    // The pass repeats over the argument: character i is XORed with pass[i % len]. Applying
    // Encrypt twice with the same pass restores the input; for example 'A' (0x41) ^ 'B' (0x42) =
    // 0x03, and 0x03 ^ 'B' gives 'A' again.
    int len = EncPass.length();
    int i = 0;

    int p = Argument.length();
    char chars[] = Argument.toCharArray();
    char pass[] = EncPass.toCharArray();
    char ch;
    while ( i < p)
    {
      ch = pass[i%len];
      chars[i] ^= ch;
      i++;
    }

    return new String(chars);
  }

  /** "Function xmlRequestStrGen":
   *           the function builds the string needed to be sended to MagicServer.
   *@param app - String, will contain the application name.
   *       prg - String, will contain the program name.
   *       args - Vector, will contain the arguments.
   *       pic - String, will contain the return argument's picture.
   *@rsp - Vector, will contain the string that was built according to the parameters.
   */
  public static java.util.Vector xmlRequestStrGen (String app, String prg, java.util.Vector args, String pic)
  {
	  // A failed or missing JNDI entry is swallowed and leaves encryption off. No principal is
	  // sent.
	  Context ctx;
      boolean encription=false;
      try{
		  ctx= new InitialContext();
		  encription =( (Boolean)ctx.lookup("java:comp/env/Encryption")).booleanValue();
	  } catch (Exception e){}
	  return xmlRequestStrGen(app, prg, args, pic, encription, null);
  }

  public static java.util.Vector xmlRequestStrGen (String app, String prg, java.util.Vector args, String pic,
                                                   boolean encription, Principal principal)
  {
	  Context ctx;
    String enc = "N";
    java.util.Vector v = new java.util.Vector();
    boolean propagatePrincipal=false;
    // The Vector holds the pieces in a fixed order. The args Vector is added as one nested
    // element, not as its items.
    v.add("<MgRequest version=\"sp4\">");

    try{
      ctx= new InitialContext();
      // If the lookup fails, the principal is not propagated.
      propagatePrincipal = ((Boolean)ctx.lookup("java:comp/env/PropagatePrincipal")).booleanValue();
    }catch (Exception e){}

    if (propagatePrincipal)
    {
      v.add("<container_data>");
      try
      {
        // The principal goes as Java-serialized bytes in MIME Base64, which breaks lines every 76
        // characters.
        v.add("<principal>" + binary_to_transport_xml(SerializeHelper.SerializeObject(principal)) + "</principal>");
      }
      catch (java.io.IOException e)
      {
         // If an exception is thrown we assume that the Principal was not serializable
     	if(e.getClass().getName().startsWith("java.io.NotSerializableException"))
        {
          // Only a non-serializable principal falls back to its name. Other I/O or class errors
          // leave container_data empty.
          v.add("<identity>");
          v.add(principal.getName());
          v.add("</identity>");
        }
      } catch (java.lang.ClassNotFoundException e) {
      }
      v.add("</container_data>");
    }

    v.add("<Enc=\"" + enc + "\"/><application name=\"");

    v.add( app);
    v.add("\""+"/>"+"<program name="+"\"");
    v.add(prg);
    v.add( "\""+"/>"+"<arguments>");
    v.add(args);
    v.add( "</arguments>"+"<return picture="+"\"");
    v.add(pic);
    v.add("\""+"/>"+"</MgRequest>");

    return v;
  }

  /**
   * Converts a double to a string, expanding a scientific notation into a plain decimal one.
   */
  public static String DoubletoString(double num, String pic)
  {
    // in case of scientific notation
    String newStr;
    // pic must contain a '.' with text after it, or the second nextElement throws
    // NoSuchElementException.
    StringTokenizer tknNumPic = new StringTokenizer(pic,".");
    String intPic = (String)tknNumPic.nextElement();
    int precision = getNums4Str((String)tknNumPic.nextElement()).length();
    int exponent = 0;

    // String.valueOf uses E notation only when |num| is below 1e-3 or at least 1e7. Otherwise the
    // plain text is returned unchanged.
    newStr = String.valueOf(num);

/*
Examples :
  1.00416857632E-4 --mt = "E"
  1.00416857632E4  --mt = "E"
 -1.00416857632E-4 --mt = "E"
 -1.00416857632E4  --mt = "E"
   1.00416857632e-4   --mt = "e"
   1.00416857632e4    --mt = "e"
  -1.00416857632e-4   --mt = "e"
  -1.00416857632e4    --mt = "e"

*/
      int index = newStr.indexOf('E');
      if (index == -1)
      {
        index = newStr.indexOf('e');
      }

      if (index != -1) // Numeric includes E -> toString create a scientific notation
      {
        exponent = Integer.parseInt(newStr.substring(index+1));	// shifted number to right.
        // For example, 1.00416857632E-4 becomes "0.000100416857632".
        if (exponent < 0) // shifted to left: the digits follow zeroes after the point
          return new java.math.BigDecimal(newStr).toPlainString();
    	String strNum = newStr.substring(0 , index);
        index = strNum.indexOf('.');
        // if the exponent is greater than the length of decimal part in newNum , than fill the diff with zeroes.
        if (strNum.substring(index+1).length() < exponent)
        {
          // For 1.2345E7, strNum "1.2345" has 4 decimals, so 3 zeros are appended: "1.2345000".
          int diff = exponent - strNum.substring(index+1).length();
          while (diff > 0)
          {
            strNum += "0";
            diff--;
          }
        }
        // For 1.23456789E7 this leaves fraction "9" and gives "12345678.9". For 1.2345E7 the
        // fraction is empty and the result is "12345000.0". A leading '-' stays in front because
        // it lies before the point.
        String fraction = strNum.substring(exponent+index+1, strNum.length());
        if (fraction.equals(""))
        {
          fraction = "0";
        }
        newStr =    strNum.substring(0, index)+strNum.substring(index+1, exponent+index+1)
                          + "."+fraction;
      }//if(index != -1)
    return newStr;
  }


  /**
   * Keeps only the digits, in order. For example, "2C" gives "2".
   */
  static String getNums4Str (String str)
  {
    String nums = "";
    char c;

    for (int i=0; i < str.length(); i++)
    {
      c = str.charAt(i);
      if (Character.isDigit(c))
      nums += c;
    }

    return nums;
  } // getNums4Str()


  /**
   * The result order is status, error code, exception message, then return arguments, either as
   * byte[] or as a String. Exactly xmlLength bytes are read; a shorter stream ends in
   * EOFException, which is reported as a bad response.
   */
  public static java.util.Vector xml2Result(java.io.BufferedInputStream bis,String client, boolean binary, int xmlLength) throws MagicException
  {
    java.util.Vector retVector = new java.util.Vector();

    try
    {
      if (errorInResponse(bis, xmlLength)==true)
      {
        byte buff[] = new byte[xmlLength];
        new DataInputStream(bis).readFully(buff,0,xmlLength);
        // This constructor maps each byte to the char with the same low 8 bits.
        StringBuffer sb = new StringBuffer(new String(buff,0));
        String[] strResult = xml2Result(sb,client);
        retVector.add(strResult[0]);
        retVector.add(strResult[1]);
        retVector.add(strResult[3]);
        retVector.add(strResult[2]);
      }
      else //success
      {
        retVector.add("OK");
        retVector.add("NONE");
        retVector.add("NONE");
        if (binary == true)
        {
          byte buff[] = new byte[xmlLength];
          new DataInputStream(bis).readFully(buff,0,xmlLength);
          /**not a String*/
          retVector.add(buff);
        }
        else
        {
          byte buff[] = new byte[xmlLength];
          new DataInputStream(bis).readFully(buff,0,xmlLength);
          retVector.add(new String(buff));
        }
      }
    }
    catch (IOException ex) //bis.read
    {
      System.err.println (ex.getMessage());
      throw new com.torrazo.j2ee.MagicException(MagicException.RQMRI_ERR_BAD_XML_RESPONSE, client);
    }

    return retVector;
  }

  /**
   * Peeks at the start of the response without consuming it, so the caller can then read all
   * xmlLength bytes.
   */
  public static boolean errorInResponse (java.io.BufferedInputStream bis,int xmlLength) throws IOException
  {
   boolean errorFound = false;
    String temp = "<MgResponseError code=";
    int l = temp.length();
    byte buff[] = new byte[l];

    /***
     * read only the length of the error prefix -- store the position we were in
     * operates like a tape - therefore we have to mark the position first, read and then reset
     * and not to close the stream
     */
    bis.mark(xmlLength);
    // If the stream ends before the 22 prefix bytes, the rest of buff stays zero. The comparison
    // then fails and the response counts as success.
    bis.readNBytes(buff,0,l);
    bis.reset();

    if ( (new String(buff,0)).equals(temp)==true)
    {
      errorFound = true;
    }

    return errorFound;
  } // errorInResponse


  /** "Function ValidXml2Str":
   *           the function tranlates from an xml valid handle to a "reguler" handle.
   *@param str - String, will contain the xml valid handle.
   *@rsp - String, will contain the handle after operating the function on it
   */
  public static String ValidXml2Str (String str)
  {
    int ind = 0;
    String str1 = "";
    int delta = 0;
    // "&amp;" last, and each search goes on after the last replacement, so "&amp;lt;" gives "&lt;"
    for (int i=xmlAliases.length-1; i>=0; i--)
    {
        delta=0;
        while ( (ind = str.indexOf(xmlAliases[i], delta)) != -1)
      {
        str1 = str.substring(0,ind) + xmlCharacters[i];
        str = str1 + str.substring(ind + xmlAliases[i].length(),str.length());
        delta = ind + 1;
      }
    }
    return str;
  }

  /** "Function Str2ValidXml":
   *           the function tranlates from a "reguler" handle to an xml valid handle.
   *@param str - String, will contain the "reguler" handle.
   *@rsp - String, will contain the handle after operating the function on it
   */
  public static String Str2ValidXml (String str)
  {
    int ind = 0;
    String str1 = "";
    int delta = 0;
    for (int i=0; i<xmlCharacters.length; i++)
    {
      delta=0;
      while ( (ind = str.indexOf(xmlCharacters[i], delta)) != -1)
      {
        str1 = str.substring(0,ind) + xmlAliases[i];
        str = str1 + str.substring(ind + 1,str.length());
        // With a one-character entry this is ind + alias length - 1, the alias's ';'. The next
        // search starts past the inserted alias. For example, "a&b" becomes "a&amp;b" and
        // searching resumes at index 5.
        delta = ind + (xmlAliases[i].length() - xmlCharacters[i].length());
      }
    }
    return str;
  }

  /** "Function ValidXml2Str":
   *           the function tranlates from an xml valid handle to a "reguler" handle-StringBuffer version.
   *@param sb - StringBuffer, will contain the xml valid handle.
   *@rsp - StringBuffer, will contain the handle after operating the function on it
   */
  public static StringBuffer ValidXml2Str (StringBuffer sb)
  {
    String str = ValidXml2Str(sb.toString());
    return (new StringBuffer(str));
  }

  /** "Function Str2ValidXml":
   *           the function tranlates from a "reguler" handle to an xml valid handle-StringBuffer version.
   *@param sb - StringBuffer, will contain the "reguler" handle.
   *@rsp - StringBuffer, will contain the handle after operating the function on it
   */
  public static StringBuffer Str2ValidXml (StringBuffer sb)
  {
    String str = Str2ValidXml(sb.toString());
    return (new StringBuffer(str));
  }

  /** "Function binary_to_transport_xml":
   *           get a binary buffer from the memory and return an appropriate transport rep – a string buffer.
   *@param buffer - array of bytes
   *@rsp - Encoded String
   */
  public static String binary_to_transport_xml(byte[]buffer)
  {
    // The MIME encoder separates lines of at most 76 characters with "\r\n".
    return java.util.Base64.getMimeEncoder().encodeToString(buffer);
  }

  /** "Function binary_from_transport":
   *           receive a binary buffer according to the transport rep – a string buffer and return a binary buffer in byte-array format
   *@param is - InputStream
   *@rsp - Array of bytes
   */
  public static byte[] binary_from_transport_xml(java.io.InputStream is)throws MagicException
  {
    try
    {
      // Reads the stream to its end. The MIME decoder skips line breaks and any other characters
      // outside the Base64 alphabet.
      return java.util.Base64.getMimeDecoder().decode(is.readAllBytes());
    }
    catch(IOException ex){
		System.err.println (ex.getMessage());
        throw new MagicException(MagicException.RQMRI_ERR_BAD_XML_RESPONSE);
	}
  }

  public String xmlRequestStrGen (String app, String prg, String args, String pic)
  {
    boolean encription = false;
    Context ctx;
    try{
      ctx=new InitialContext();
      encription = ((Boolean)ctx.lookup("java:comp/env/Encryption")).booleanValue();
    }
    catch(Exception e){}
    // Uses the same JNDI default as the static overload: encryption off if the lookup fails.
    return xmlRequestStrGen(app, prg, args, pic, encription);
  }

  public String xmlRequestStrGen (String app, String prg, String args, String pic, boolean encription)
  {
    String  xmlString, body, enc = "N";

    body ="<application name="+"\""+ app+"\""+"/>"+
                 "<program name="+"\""+prg+"\""+"/>"+
                 "<arguments>"+args+"</arguments>"+
                 "<return picture="+"\""+pic+"\""+"/>";
    if (encription)
    {
      // The XORed body may hold any characters. Hex-encoding its bytes (default charset) leaves
      // only 0-9 and a-f inside the XML.
      body = byte2String(Encrypt(body, EncPass).getBytes()).toString();
      enc = "Y";
    }

    xmlString = "<MgRequest>"+"<Enc=\""+enc+"\"/>"+body+"</MgRequest>";

    return xmlString;
  }

  /** "Function xml2Result":
   *           parses the response and returns its status, error code, return arguments and exception message.
   */
  public static String[] xml2Result (StringBuffer resultBuffer, String client) throws MagicException
  {
   // Slots: [0] status, [1] error code, [2] return arguments, [3] exception message.
   String result[] = new String[4];//Response Status, Response Error, Return Arguments, Exception-Message

   // In any case we must parse the string to obtain the result element
   XMLElement parser = new XMLElement();
   try
   {
     parser.parseString(resultBuffer.toString(), 0);
   }
   catch (Exception e)
   {
     System.out.println(e);
     // If parsing fails, the whole text comes back as OK return arguments, and [1] and [3] stay
     // null.
     result[0] = "OK";
     result[2] = resultBuffer.toString();
   }

   // When parsing succeeds with any other tag, all four slots stay null.
   if ("MgResponseError".equals(parser.getTagName()))
   {
     result[0] = "ERROR";
     result[2] = null;
     // When there is a code attribute, the message slot stays null. Otherwise the element contents
     // become the message.
     if( parser.getProperty("code")!=null)
       result[1] = parser.getProperty("code").trim();
     else{
       result[3] = parser.getContents();
     }
   }
   return result;
  }

  /**
   *           get a binary buffer from the memory and return an appropriate transport rep – a string buffer of hex digits
   */
  public static StringBuffer byte2String(byte[]bitsArray)
  {
    StringBuffer strBuffer = new StringBuffer();
    int i = 0;
    // The loop ends when the index runs past the array, so an empty array gives an empty buffer.
    while (true)
    {
      try
      {
        int iByte = bitsArray[i];
        i++;

        if (iByte < 0) {
          // Each byte becomes two lowercase hex digits: -1 gives "ff", 16 gives "10", 5 gives
          // "05".
          strBuffer.append(Integer.toHexString(iByte + 256));
        } else
          if (iByte > 15) {
            strBuffer.append(Integer.toHexString(iByte));
          }
          else
          {
            strBuffer.append('0').append(Integer.toHexString(iByte));
          }
      }
      catch (ArrayIndexOutOfBoundsException ex) {
        break;
      }
    }

    return strBuffer;
  }

   /**
    *          receive a binary buffer according to the transport rep – a string buffer and return a binary buffer in byte-array format
   */
  public static byte[] String2byteArr(String strBuffer)
  {
    // This is the inverse of byte2String. An odd trailing character fails in substring and is only
    // printed.
    byte[] bits = new byte[strBuffer.length()/2];

    for (int i=0,k=0 ; i<strBuffer.length() ; i+=2)
    {
      try
      {
          int num = Integer.decode("0x"+strBuffer.substring(i,i+2  ));
          if(num > 127) {
            num = (num-256);
          }

        // k advances only after a successful decode. A bad pair is skipped, later bytes move left,
        // and zeros remain at the end. For example, "ff" gives 255 - 256 = -1.
        bits[k++]= (byte) num;
      }
      catch(Exception e) {
     	System.err.println (e);
      }
    }

    return bits;
  }
}
