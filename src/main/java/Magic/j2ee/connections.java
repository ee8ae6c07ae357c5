/*
 * Sends XML request strings over HTTP to one of several application servers listed in the JNDI
 * environment and returns the response text. The constructor builds a list of server resources,
 * each with a failed flag, and reads the timeout, encryption and debug output settings.
 * RequestExecute picks a random non-failed resource through GetNewConnection and Connect, posts
 * the request, reads the reply and logs its head and tail. On any failure the current resource is
 * marked failed and the request is retried on another; once every resource has failed, all flags
 * are reset and an exception is thrown. The connection, the selected index and the response buffer
 * are instance state reused across calls, while the timeout is static and shared by all instances.
 */
package Magic.j2ee;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;

import com.torrazo.j2ee.MagicException;

public class connections {
	/**
	 * Number of characters logged from the start and from the end of each request and response.
	 */
	private static final int LOG_LINE_SIZE = 70;

	Vector ResourceVec = new Vector();
	Context context;
	String resourceNames = "";
	Integer commTimeout;
	BufferedReader in = null;
	PrintWriter out = null;
	public int SelResIdx;
	/**
	 * Connect and read timeout in milliseconds; being static, the last constructed instance's
	 * setting applies everywhere, and it stays 0 (no timeout for HttpURLConnection) if the lookup
	 * never succeeds.
	 */
	public static int CommunicationTimeout=0; 
	HttpURLConnection connection;	
	public String ResName = "";
	String ResNameForConnect = "";
	char[] in_ca = new char[4096];
	/**
	 * Reused by every RequestExecute call and returned to the caller, so a later call clears and
	 * refills text an earlier caller still holds.
	 */
	StringBuffer in_ResponseString = new StringBuffer(); 
	
	// Buffers for logging the head and tail of requests and responses
	char[] log_tmp1 = new char[LOG_LINE_SIZE], log_tmp2 = new char[LOG_LINE_SIZE];
	StringBuffer log_tmp3 = new StringBuffer(2*LOG_LINE_SIZE+20);

	public boolean EncFlag = false;
	public static boolean EncFlg = false;
	public boolean DebugTo = false;
	PrintStream Debug_out = null;

	/**
	 * A named server entry; Failed excludes it from random selection until the flags are reset.
	 */
	private class Resource {
		public String ResourceName;
		public boolean Failed; // Is unusable if it fails

		public Resource(String ResourceName, boolean Failed) {
			this.ResourceName = ResourceName;
			this.Failed = Failed;

		}

		String getResourceName() {
			return ResourceName;

		}

		boolean getFailed() {
			return Failed;

		}

		void setFailed(boolean Failed) {
			this.Failed = Failed;

		}
	}

	/**
	 * Acts on the resource chosen by the last GetNewConnection call, as recorded in SelResIdx.
	 */
	public void setConnectionFlag(boolean val) {
		((Resource) ResourceVec.elementAt(SelResIdx)).setFailed(val);
	}

	/**
	 * Used to clear every flag once all resources have failed, so the next request can try them
	 * all again.
	 */
	private void setAllConnectionFlags(boolean val) {
		for (int i = 0; i < ResourceVec.size(); i++)
			((Resource) ResourceVec.elementAt(i)).setFailed(val);
	}

	public void closeConnection() {
		connection.disconnect();
	}

	/**
	 * Reads the Magic application server resources and the communication,
	 * encryption and debug settings from the JNDI environment.
	 */
	public connections() {
		// If the lookup fails, resourceNames stays empty and the list has no resources.
		try {
			context = new InitialContext();
			resourceNames = (String) context
					.lookup("java:comp/env/MagicAppservers");
		} catch (Exception e) {
		}

		
		// For example, "A,B" gives two resources, both not failed.
		StringTokenizer resNameTok = new StringTokenizer(resourceNames, ",");
		while (resNameTok.hasMoreTokens()) {
			ResourceVec.addElement(new Resource(resNameTok.nextToken(), false));
		}

		// Communication Timeout
		try {
			commTimeout = (Integer) context.lookup("java:comp/env/CommunicationTimeout");
			// The value is in seconds: 30 becomes 30000 ms, and 0 selects a default of 10000 ms.
			if (commTimeout.intValue() == 0) {
				CommunicationTimeout = 10000;
			} else {
				CommunicationTimeout = commTimeout.intValue() * 1000;
			}
		} catch (Exception e) {
		}

		// Encryption
		try {

			InitialContext initCtx = new InitialContext();
			this.EncFlag = ((Boolean) initCtx
					.lookup("java:comp/env/Encryption")).booleanValue();
		} catch (Exception e) {
		}

		// Accepts Console, None, or File: followed by a path; a failed lookup, or a value shorter
		// than five characters that makes substring throw, leaves debug output off.
		try {
			Context initCtx = new InitialContext();
			String DebugTo = (String) initCtx.lookup("java:comp/env/DebugTo");

			if (DebugTo.equals("Console")) {
				this.DebugTo = true;
				this.Debug_out = System.out;		
				
			}
			else if (DebugTo.equals("None")) {
				this.DebugTo = false;
			}	
			else {
				// "File:[filepath]"
				String dt = DebugTo.substring(0,5);
				if (dt.equals("File:")) {
					try {
						// DebugTo is set only after the stream opens, so a failed open keeps
						// logging off.
						this.Debug_out = new PrintStream (new FileOutputStream(DebugTo.substring(5)));
						this.DebugTo = true;
					}
					catch (Exception e) {
				    	}
				}
			}			
		} catch (Exception e) {
		}
	}

/**
 * @param  resNameForConnect The resource name for which a connection needs to be created
 * @return HttpURLConnection
 */	
	private HttpURLConnection Connect(String resNameForConnect)
			throws Exception {
		HttpURLConnection connection = null;
		URL url;
		Context initCtx = new InitialContext();
		try {
			// ResName keeps the resource name and its URL for debug lines and for the exception
			// text RequestExecute throws.
			ResName = resNameForConnect + " is: ";
			// The URL is bound under url/ plus the resource name; if lookup or opening fails, the
			// catch logs it and null is returned.
			url = (URL) initCtx.lookup("java:comp/env/url/"	+ resNameForConnect);
			ResName += (url.toString());
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(CommunicationTimeout);
			connection.setReadTimeout(CommunicationTimeout);
		} catch (Exception e) {
			if (this.DebugTo)
					this.Debug_out.println ("Connection Failed on :" + ResName + ": " + e);
		}
		return connection;
	}

	/**
	 * @return boolean
	 */
	private boolean ValidForTryingAppserver() {
	
		for (int i = 0; i < ResourceVec.size(); i++)
			if (!((Resource) ResourceVec.elementAt(i)).getFailed()) {
				return true;
			}
		return false;
	}

	/**
	 * @return HttpURLConnection
	 */
	private HttpURLConnection GetNewConnection() {
		int idx, NumofResources = ResourceVec.size();
		Resource res_tmp;

		// Retries random indexes until one is not failed, so at least one resource must be
		// unfailed; an empty list makes elementAt(0) throw.
		do {
			// Pick a random resource that has not failed
			idx = (int) (NumofResources * Math.random());
			res_tmp = (Resource) ResourceVec.elementAt(idx);
		} while (res_tmp.getFailed());
		
		ResNameForConnect = res_tmp.getResourceName();
		if (this.DebugTo) {
			this.Debug_out.println ("---------------------------------------------------------------------");
			this.Debug_out.println ("Connect: " + ResNameForConnect);
		}
		// Recorded so that setConnectionFlag and the failure path in RequestExecute mark this
		// resource.
		this.SelResIdx = idx;
		try {
			connection = Connect(ResNameForConnect);
		} catch (Exception e) {
			if (this.DebugTo)
				this.Debug_out.println (e);
		}
		return connection;
	}

	/**
	 * @param xmld
	 * @param Init
	 * @param mgcResult
	 * @return StringBuffer
	 */
	public StringBuffer RequestExecute( String xmld, boolean Init, int mgcResult ) throws MagicException {
		// A nonzero mgcResult is the error code of the caller's previous attempt; it is rethrown
		// once no resource is left to try.
		if( mgcResult != 0) { // Error on previouse request
			if (!ValidForTryingAppserver()) { // No more resources to try
				setAllConnectionFlags(false);
				// Report the error of the previous request
				throw new MagicException(mgcResult, ResName);
			}		
			
			// With a single server there is nothing to switch to, so an app-in-use reply is
			// retried after a random 500 to 999 ms pause.
			if ( mgcResult == MagicException.RQGNRC_ERR_APP_IN_USE && ResourceVec.size()==1 ) { // wait 500-1000ms before retrying
				try	{ 
					Thread.sleep(500 + (int)(500*Math.random()));
				} catch(InterruptedException e) { 
				} 
			}
		}
		
		// When Init is false the connection from the previous call is reused.
		if (Init)
			connection = GetNewConnection();

		try {
			
			String xmlres;
			long SendTime, RecvTime;
			
			connection.setDoInput(true);
			
			// Head and tail of up to 70 characters each; a 30-character request gives logLen 30,
			// so both copy the whole string and the log shows it twice.
			int logLen = Math.min(LOG_LINE_SIZE, xmld.length());
			xmld.getChars(0, logLen, log_tmp1, 0);
			xmld.getChars(xmld.length()-logLen, xmld.length(), log_tmp2, 0);
			log_tmp3.setLength(0);
			log_tmp3.append("\n" + "XML request (" + xmld.length() + " bytes, " + (new Date()).toString() + ") :" + "\n");
			log_tmp3.append (log_tmp1, 0, logLen); log_tmp3.append("  ...\n");
			log_tmp3.append (log_tmp2, 0, logLen); log_tmp3.append("\n");

			if (this.DebugTo)
				this.Debug_out.println(log_tmp3);
			SendTime = (new Date()).getTime();
			connection.setDoOutput(true);
			out = new PrintWriter(connection.getOutputStream(), true);
			out.println(xmld);

			in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

			in_ResponseString.setLength(0);
			
			// readLine drops line breaks, so a multi-line response is joined into one line.
			while ((xmlres = in.readLine()) != null) { 
				in_ResponseString.append(xmlres);
			}
		
			RecvTime = (new Date().getTime() - SendTime);
			
			{
				int i,j;
				log_tmp3.setLength(0);
				log_tmp3.append("XML Response (" + in_ResponseString.length() + " bytes, " + RecvTime + "ms) :" + "\n");
				// Limit to 70 on a line
				i = 0; j = Math.min(LOG_LINE_SIZE, in_ResponseString.length());
				in_ResponseString.getChars(i, j, log_tmp1, 0);
				log_tmp3.append (log_tmp1, 0, j-i);
				// The tail starts no earlier than j, so the parts never overlap: for 100
				// characters the head is 0 to 70 and the tail 70 to 100; for 200 the tail is 130
				// to 200.
				if (in_ResponseString.length() > LOG_LINE_SIZE)
				{
					i = Math.max(j, in_ResponseString.length()-LOG_LINE_SIZE); j = in_ResponseString.length();
					in_ResponseString.getChars(i, j, log_tmp2, 0);
					log_tmp3.append("  ...\n");
					log_tmp3.append (log_tmp2, 0, j-i);
				}
				log_tmp3.append("\n");
				if (this.DebugTo)
					this.Debug_out.println(log_tmp3);
			}

			// The response is hex text; XORing the decoded characters with the same password a
			// second time restores them, so Encrypt also decrypts.
			if (EncFlag) { // Decrypt incoming string
				byte[] byteArr = xml_out_in.String2byteArr(in_ResponseString.toString());
				in_ResponseString = new StringBuffer(xml_out_in.Encrypt( new String(byteArr), xml_out_in.EncPass));
			} // if (EncFlag)						

		} catch (Exception ee) {
			if (this.DebugTo)
				this.Debug_out.println(ee);
			// Any failure above, including a null connection returned by Connect, marks the
			// current resource failed before the retry decision.
			setConnectionFlag(true);

			if (!ValidForTryingAppserver()) { // No more resources to try
				setAllConnectionFlags(false);
				// Error for no more app. servers to try connection
				throw new MagicException(MagicException.RQMRI_ERR_NO_APPSERVER, ResName);
			} else
				in_ResponseString = RequestExecute(xmld, true, 0);
		}
		return in_ResponseString;

	}
}
