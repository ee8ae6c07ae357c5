/*
 * Builds the XML request strings sent to the application server and parses its XML responses into
 * a four-slot result array. It also supplies helpers used on both sides: a repeating-key XOR
 * cipher, hex encoding and decoding of byte arrays, and decimal formatting of doubles against a
 * picture string. Encrypted request bodies are XORed with EncPass and then hex-encoded; encrypted
 * responses are hex-decoded and XORed again by the connection code.
 */
package Magic.j2ee;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.naming.InitialContext;

import nanoxml.XMLElement;

import com.torrazo.j2ee.MagicException;

public class xml_out_in {

	private static final String OKXMLResult = "<Response><Completed value=\"OK\"/><Result value=\"";
	private static final String ResultXMLStr="<Result value=\"";
	
	public static final String EncPass = "MagicJ2EE_Enc_Pass";
	String[] ResultStrArr = new String[4];
	int count = 0;

	/**
	 * Each character is XORed with the password character at its position modulo the password
	 * length, so applying it twice with the same password restores the input; an empty password
	 * with non-empty input throws ArithmeticException.
	 */
	public static String Encrypt(String EncStr, String pwd) {
		int pws, i;
		pws = pwd.length(); // # of chars in Password
		char pwdchar[] = pwd.toCharArray(); // pwdchar = Array of Password
		char strc[] = EncStr.toCharArray(); // strc = Array of input string
		for (i = 0; i < strc.length; i++) {
			strc[i] = (char) (strc[i] ^ pwdchar[i % pws]);
		}
		return new String(strc);
	}

	public xml_out_in() {
	}

	/* XML request formatting functions  */

	/**
	 * 
	 * @param appname
	 * @param progname
	 * @param arguments
	 * @param returnarg
	 * @return String
	 */
	public String xmlRequestStrGen(String appname, String progname,
			String arguments, String returnarg) {
		// Encryption stays off when the JNDI entry is missing or not a Boolean.
		boolean Enc = false;
		try {
			InitialContext initCtx = new InitialContext();
			Enc = ((Boolean) initCtx.lookup("java:comp/env/Encryption"))
					.booleanValue();
		} catch (Exception e) {
		}
		return xmlRequestStrGen(appname, progname, arguments, returnarg, Enc);
	}

	/**
	 * 
	 * @param appname
	 * @param progname
	 * @param arguments
	 * @param returnarg
	 * @param Enc
	 * @return String
	 */
	public String xmlRequestStrGen(String appname, String progname, String arguments, String returnarg, boolean Enc) {
		
		String EncString; 
		String xmld ="";
		
		EncString = "N";
		xmld =		  "<application name=\"" + appname + "\"" + "/>"
				          + "<program name=" + "\"" + progname + "\"" + "/>"
				 		  + "<arguments>" + arguments + "</arguments>"
						  + "<return picture=" + "\"" + returnarg + "\"" + "/>";
		
		if (Enc) {
			// getBytes uses the platform default charset, and byte2String writes two hex digits
			// per byte, so the body becomes hex text twice the byte count.
			xmld = byte2String( Encrypt(xmld, EncPass).getBytes() ).toString();
			EncString = "Y";
		}
				
		// The Enc value marks the body as plain (N) or hex-encoded ciphertext (Y).
		xmld = "<MgRequest><Enc=\"" + EncString + "\"/>" + xmld + "</MgRequest>";
		
		return xmld;
	}

	// convert string to dec. Based on pice, form =999999999.999,9999
	public static String DoubletoString(double value, String form) {

		// The decimal count is the integer value of the digits after the first dot in form. For
		// 3.14159 with form 10.2 it is 2; the fraction 14159 is longer, so HALF_UP rounding gives
		// 3.14. A shorter fraction is returned unpadded.
		int exp = 0, ie = 0, ee = 0;

		String dec = "";
		String whole_str = "", dec_str = "", conv_str = "";
		StringTokenizer str, in_upic;

		// form must contain a dot, otherwise the second nextElement throws.
		in_upic = new StringTokenizer(form, ".");
		conv_str = (String) in_upic.nextElement();
		dec_str = (String) in_upic.nextElement();
		dec = getNums4Str(dec_str);

		conv_str = String.valueOf(value);

		if ((ie = conv_str.indexOf('E')) == -1) {
			ie = conv_str.indexOf('e');
		}
		// Negative exponents are expanded by BigDecimal, e.g. 1.0E-4 becomes 0.00010.
		if (ie != -1 && conv_str.charAt(ie + 1) == '-') {
			conv_str = new BigDecimal(conv_str).toPlainString();
		} else if (ie != -1) {
			// The dot moves right by exp places, padding with zeros: 1.2345E7 gives 1.2345000,
			// then 12345000 and an empty remainder, ending as 12345000.0.
			exp = Integer.parseInt(conv_str.substring(ie + 1));
			conv_str = conv_str.substring(0, ie);
			ee = conv_str.indexOf('.') + 1;
			if (conv_str.substring(ee).length() < exp) {
				for (int pad = exp - conv_str.substring(ee).length(); pad > 0; pad--) {
					conv_str = conv_str + "0";
				}
			}

			dec_str = conv_str.substring(0, ee - 1) + conv_str.substring(ee, exp + ee);
			whole_str = conv_str.substring(exp + ee, conv_str.length());

			if (whole_str.equals(""))
				whole_str = "0";

			conv_str = dec_str + "." + whole_str;
		}

		str = new StringTokenizer(conv_str, ".");
		whole_str = (String) str.nextElement();// whole part in String
		dec_str = (String) str.nextElement(); // dec part in string

		int dec_length = Integer.parseInt(dec);
		if (dec_str.length() > dec_length) {
			return new BigDecimal(conv_str).setScale(dec_length, RoundingMode.HALF_UP).toPlainString();
		}
		return (whole_str + '.' + dec_str);
	}

	/**
	 * Keeps only digit characters, e.g. "99,9" gives "999".
	 */
	static String getNums4Str(String param) {
		String sNum = "";
		char ch;
		for (int i = 0; i < param.length(); i++) {
			ch = param.charAt(i);
			if (Character.isDigit(ch)) {
				sNum += ch;
			}
		}
		return sNum;
	}

	/**
	 * Two lowercase hex digits per byte, negatives shifted by 256: -1 gives ff, 10 gives 0a, 0
	 * gives 00. The loop ends when indexing past the end throws, returning the text so far; an
	 * empty array gives an empty buffer.
	 */
	public static StringBuffer byte2String(byte[] buf) {
		StringBuffer my_string = new StringBuffer();
		int bval;
		int i;
		try{
			i=0;
			while (true) {
				bval = buf[i]; i++;
				if( bval < 0 ) {
					my_string.append(Integer.toHexString(256 + bval));
				} else 
					if ( bval > 0x0f ) {
						my_string.append( Integer.toHexString(bval) );
					} else
				my_string.append('0').append( Integer.toHexString(bval) );
			}
		}catch( java.lang.ArrayIndexOutOfBoundsException e ){
			return my_string;
		}
	}

	/**
	 * Reverses byte2String: each hex pair becomes one byte, and values above 127 wrap to
	 * negatives, so ff gives -1. With an odd length, the final single digit makes substring throw;
	 * that exception is printed and skipped.
	 */
	public static byte[] String2byteArr(String buf) {
		int ib;
		int pos;
		byte[] baval = new byte[buf.length()/2];
		pos=0;
		for(int i=0;i<buf.length();i=i+2) {
			try{
				ib = Integer.decode("0x" + buf.substring(i,i+2));
				if ( ib > 127 ) ib=ib-256;
				baval[pos++] = (byte) ib;			
			}catch(Exception ee) {  System.err.println(ee); }
		}
		return baval;
	}

	/**
	 * @param xml_result_str
	 * @param resName
	 * @return String[]
	 * @throws MagicException
	 */
	public String[] xml2Result( StringBuffer xml_result_str, String resName ) throws MagicException {
		XMLElement xmlp = new XMLElement();
		Enumeration e;
		// A fresh array each call, so slots not found in this response stay null.
		ResultStrArr = new String[4];
		
		try {
			// A parse failure is reported as the bad-XML-response error together with the resource
			// name.
			xmlp.parseString(xml_result_str.toString(), 0);
		}catch(Exception ss) {
			System.err.println(ss.getMessage());
			throw new MagicException( MagicException.RQMRI_ERR_BAD_XML_RESPONSE, resName);
		}
		
		// Slot 0 gets the Completed value, slot 1 the Error code, slot 3 the Error text when there
		// is no code, and slot 2 the raw contents of Result; a repeated tag overwrites the earlier
		// value.
		for( e= xmlp.enumerateChildren(); e.hasMoreElements(); ) {
			XMLElement e1 = (XMLElement)e.nextElement();
			if ( e1.getTagName().equals("Completed") ) {
				ResultStrArr[0] = e1.getProperty("value").trim(); 
			}
			else if ( e1.getTagName().equals("Error") ) {
				if(e1.getProperty("code") != null)
					ResultStrArr[1] = e1.getProperty("code").trim();
				else
					ResultStrArr[3] = e1.getProperty("text").trim();
			}
			else if(e1.getTagName().equals("Result") ) {
				ResultStrArr[2] = e1.getContents();
			}
		}
		return ResultStrArr;
	}


}
