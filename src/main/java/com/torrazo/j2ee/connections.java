/*
 * Sends requests over HTTP to one of several servers listed in the JNDI environment, choosing at
 * random among those not flagged as failed. The constructor reads the server list, timeout,
 * encryption flag and debug target, each on its own so that a missing entry only leaves its
 * default. Each RequestExecute overload opens a connection when firstTime is true, writes the
 * request and reads the reply. If that throws, it flags the chosen server and calls itself again
 * on another one. Once every server is flagged, it clears all flags and throws MagicException. The
 * instance fields connection, SelResIdx and ResName carry state between these calls, and StartTime
 * and CommunicationTimeout are static, so they are shared by all instances.
 */
package com.torrazo.j2ee;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class connections {
   /**
    * Pairs a configured server name with a flag that is set when a request on it throws and
    * cleared for all servers once none is left.
    */
   private class Resource
      {
         public String ResourceName;
         public boolean Failed;

       public Resource(String ResourceName, boolean Failed)
       {
        this.ResourceName = ResourceName;
        this.Failed       = Failed;
       }
       String getResourceName() {
           return ResourceName;
       }
       boolean getFailed() {
           return Failed;
       }
       void setFailed(boolean val) {
           Failed = val;
       }
   }
   /**
    * Holds one Resource per comma-separated name, in configured order; SelResIdx indexes into it.
    */
   Vector ResourceVec = new Vector();
   /**
    * Written by GetNewConnection before connecting, so a later setConnectionFlag(true) flags the
    * server actually tried.
    */
   public int SelResIdx;
   /**
    * In milliseconds and static, so every new instance overwrites the value for all; the
    * constructor turns a configured 0 into 10000 and, for example, 30 into 30000.
    */
   public static int CommunicationTimeout = 0;
   public void setConnectionFlag( boolean flag )
	{
     ((Resource)ResourceVec.elementAt(SelResIdx)).setFailed(flag);
	}
   /**
    * Clearing every flag after all have failed lets the next request start with every server
    * eligible again.
    */
   private void setAllConnectionFlags( boolean flag )
	{
     for (int i=0;i<ResourceVec.size();i++)
     {
      ((Resource)ResourceVec.elementAt(i)).setFailed(flag);
     }
	}
   /**
    * Last connection opened by GetNewConnection; it is reused by RequestExecute when firstTime is
    * false.
    */
   HttpURLConnection connection = null;
   public void closeConnection()
	{
		connection.disconnect();
	}
   /**
    * Becomes "<name> is: <url>" in Connect and is passed as the description of every
    * MagicException thrown here.
    */
   public String ResName= "";
   public boolean EncFlag = false;
   public static boolean EncFlg = false;
   /**
    * When DebugTo is true, Debug_out is the Console stream or the opened file; all debug printing
    * is guarded by DebugTo.
    */
   public boolean DebugTo = false; PrintStream Debug_out = null;

   public connections (){
	  // A NamingException sets ctx to null so the next lookup creates a fresh InitialContext;
	  // other exceptions keep ctx and leave the field's default.
	  Context    ctx = null;  String Resources = "";
      try
		{ ctx = new InitialContext();
        Resources  = (String)ctx.lookup("java:comp/env/MagicAppservers");
		}
		catch (NamingException e)
		{ctx= null;}
		catch (Exception e) {}
      // A missing or empty list gives an empty vector; "A,B" gives two resources, both not failed.
      StringTokenizer stz = new StringTokenizer( Resources,",");
      while(stz.hasMoreTokens())
      {ResourceVec.addElement(new Resource(stz.nextToken(),false));  }
      try
		{
            if(ctx==null) ctx = new InitialContext();
            Integer t  = (Integer)ctx.lookup("java:comp/env/CommunicationTimeout");
            if (t.intValue() == 0)
                CommunicationTimeout = 10000;
            else
                CommunicationTimeout = t.intValue()*1000;
		}
		catch (NamingException e)
		{ctx= null;}
		catch (Exception e) {}
      try
		{ if(ctx==null) ctx  = new InitialContext();
          EncFlag  = (Boolean)ctx.lookup("java:comp/env/Encryption");
		}
		catch (NamingException  e)
		{ ctx= null;}
		catch (Exception e) {}
      try
		{
        if(ctx==null) ctx = new InitialContext();
        String Debug  = (String)ctx.lookup("java:comp/env/DebugTo");
        // "Console" prints to System.out and "File:logs/x.txt" writes to the path after the
        // prefix; other values shorter than five characters throw in substring, which the outer
        // catch absorbs, leaving DebugTo false.
        if (Debug.equals("Console"))
            {DebugTo = true; Debug_out = System.out;}
        else if (Debug.equals("None"))
            {DebugTo = false;}
        else if (Debug.substring(0,5).equals("File:"))
        {
           try
           {Debug_out = new PrintStream(new FileOutputStream(Debug.substring(5)));
           DebugTo = true;
           }
           catch (Exception e) {DebugTo = false;/*defaults to false*/}
        }
		}
		catch (NamingException  e)
		{ ctx= null;}
		catch (Exception e) { }
  }
   /**
    * Setting ResName before the lookup means it names the server even when the lookup fails. Any
    * failure is logged and yields null, and the timeout applies to both connecting and reading.
    */
   private HttpURLConnection Connect( String Resource ) throws Exception
	{
		HttpURLConnection tmpconnection = null;
		Context ctx = new InitialContext();
		try
		{
			ResName = Resource + " is: ";
            URL url = (URL)ctx.lookup("java:comp/env/url/"+ Resource);
			ResName= ResName +url.toString();
			tmpconnection = (HttpURLConnection) url.openConnection();
			tmpconnection.setConnectTimeout(CommunicationTimeout);
			tmpconnection.setReadTimeout(CommunicationTimeout);
		}
		catch (Exception e)
		{
			if (DebugTo)
			{
			 Debug_out.println("Connection Failed on :" + ResName + ": "+ e);
			}
		}
	return tmpconnection;
	}
   /**
    * Returns true as soon as one resource is not flagged as failed.
    */
   private boolean ValidForTryingAppserver()
   {   Resource res;
       for (int i=0;i<ResourceVec.size();i++)
       {
       res =  (Resource)ResourceVec.elementAt(i);
       if (res.getFailed()==false) return true;
       }
       return false;
   }

   private HttpURLConnection GetNewConnection()
   {
       Resource res;
       int RawIdx;  int ResSize = ResourceVec.size();
       //Try to get a good Resource
       while (true)
       {
           // Math.random is in [0,1), so with 3 servers a draw of 0.7 gives index 2; the loop ends
           // only once it lands on an unflagged server.
           RawIdx =  (int)( ResSize * Math.random( ) );
           res =  (Resource)ResourceVec.elementAt(RawIdx);
           if (res.getFailed()) continue;
           else break;
       }
       String ResourceName = res.getResourceName();
       if (DebugTo)
       {Debug_out.println("---------------------------------------------------------------------");
       Debug_out.println("Connect: " + ResourceName);}
       SelResIdx = RawIdx;
       try{ connection = Connect(ResourceName); }
       catch (Exception e) {if(DebugTo){Debug_out.println(e);}}
       return connection;
   }

   /**
    * Elements of data that are Vectors must hold ArgumentHelper objects and go through
    * writeArguments; anything else is printed as text. The returned stream is the reply body.
    * ResLen is overwritten with the Content-Length header as text, which is -1 when the server
    * sends none.
    */
   public BufferedInputStream RequestExecute( Vector data, boolean firstTime, int LastErr, StringBuffer ResLen ) throws MagicException
	{
		BufferedInputStream in = null;
        StringBuffer StrBegWorkRes = new StringBuffer(160);
		/*---------- Error handling if not first time ----------*/
		if (LastErr != 0)
      {
          // A non-zero LastErr from the caller's previous attempt is rethrown as is once no
          // unflagged server remains.
          if (ValidForTryingAppserver()==false)
          {
              setAllConnectionFlags(false);
              throw new MagicException(LastErr, ResName);
          }
          else
          {
              if (LastErr == MagicException.RQGNRC_ERR_APP_IN_USE && ResourceVec.size()==1)
              {
                // With a single server that reports the application in use, waits between 500 and
                // 999 ms before sending again.
                try{Thread.sleep(500 + (int)( 500 * Math.random() ));}
                catch (InterruptedException e) {}
              }
          }
      }
      /*---------- Send the request ----------*/
      if (firstTime) connection = GetNewConnection();
      try
		{
            // A null connection from GetNewConnection raises NullPointerException here, which
            // reaches the catch and is handled like any other failed server.
            connection.setDoInput(true);
            if (DebugTo)  {prepareRequestLog(data,StrBegWorkRes);Debug_out.println(StrBegWorkRes);}
			// Static, so prepareResponseLog can compute the elapsed time without a parameter.
			StartTime = new Date();
			connection.setDoOutput(true);
			// The raw stream is kept alongside the PrintWriter so that byte[] arguments can be
			// written between text pieces; flushing after each piece keeps them in order.
			OutputStream tmpOut = connection.getOutputStream();
			PrintWriter out = new PrintWriter(tmpOut,true);
			for (Enumeration e = data.elements() ; e.hasMoreElements();)
				{
				   Object dt = e.nextElement();
					// The exact class name is compared, so a subclass of Vector is printed as text
					// rather than expanded into arguments.
					if (dt.getClass().getName() .equals("java.util.Vector"))
					{
						writeArguments(out,tmpOut,(Vector) dt);
					}
						else{out.print(dt);out.flush();}
				}
			// Closing the writer ends the request body before the reply is read.
			out.close();
			in = new BufferedInputStream(connection.getInputStream());
            // prepareResponseLog marks and resets the stream when it reads, so the caller can
            // still read the whole body from the start.
            if (DebugTo){prepareResponseLog(in, connection.getContentLength(),StrBegWorkRes);Debug_out.println(StrBegWorkRes);}
		}
		catch (Exception e)
		{
            // Marks the current resource as failed, then retries another one on a new connection,
            // recursively until none are left.
            if(DebugTo){Debug_out.println(e);} setConnectionFlag(true);
			// Each failure flags a different server, so the recursion with firstTime true and
			// LastErr 0 makes at most one attempt per configured server.
			if (ValidForTryingAppserver()==false)
            {
                setAllConnectionFlags(false);
                throw new MagicException(MagicException.RQMRI_ERR_NO_APPSERVER, ResName);
            }
            else
            {in = RequestExecute(data,true,0,ResLen);}
		}
        // Runs after a successful attempt or after the recursive retry, so it reads the length
        // from whichever connection succeeded.
        ResLen.setLength(0);
        ResLen.append(String.valueOf(connection.getContentLength()));
		return in;
	}
    private static final int LOG_LINE_SIZE = 70;
    /***
     * Converts the Vector <code>xmlReq</code> to a string representation and updates the <code>logRepr</code> with the info and the first/last LOG_LINE_SIZE characters of the request.
     * @param xmlReq The xml request
     * @param logRepr The StringBuffer which will be updated with the string representation
     * @throws Exception
     */
    private static void prepareRequestLog(Vector  xmlReq, StringBuffer logRepr) throws Exception
    {
      // Logs up to 70 characters from the start of the request and, after the marker, up to 70
      // from the end.
      int trimmedSize=LOG_LINE_SIZE;
      // The byte count printed is the length of the Vector's bracketed, comma-separated toString
      // form, not the number of bytes sent.
      logRepr.setLength(0);
      logRepr.append("\nXML request ("+xmlReq.toString().length()+" bytes, "+ new Date().toString()+") :\n");
      for(int i=0;i<xmlReq.size();i++) {
        String currStr=String.valueOf(xmlReq.elementAt(i));
        // With elements of 30 and 100 characters, the whole first element and then 40 characters
        // of the second are taken.
        if ( currStr.length()>=trimmedSize)
        { logRepr.append(currStr.substring(0,trimmedSize));
          break;
        }
        else {
          logRepr.append(currStr);
          trimmedSize-=currStr.length();
        }
      }

      logRepr.append("  ...\n");
      int start=logRepr.length();
      trimmedSize=LOG_LINE_SIZE;
      // Walks backward and inserts at a fixed position so that the tail keeps its order; index 0
      // is never visited, so the first element never appears in the tail.
      for(int i=xmlReq.size()-1;i>0;i--) {
        String currStr=String.valueOf(xmlReq.elementAt(i));
        if ( currStr.length()>=trimmedSize)
        { logRepr.insert(start,currStr.substring(currStr.length()-trimmedSize));
          break;
        }
        else
        {
          logRepr.insert(start,currStr);
          trimmedSize-=currStr.length();
        }
      }

      logRepr.append("\n");
    }


    /***
     * Updates <code>logRepr</code> with the info of the response, or with the first/last LOG_LINE_SIZE characters of the response if it holds an error.
     * @param in The xml response.
     * @param ContentLength The length of the xml response
     * @param logRepr The StringBuffer which will be updated with the string representation
     * @throws Exception
    */
    private static void prepareResponseLog(BufferedInputStream in, int ContentLength, StringBuffer logRepr) throws Exception
    {
        //if error then prepare errorlog and return
        if (xml_out_in.errorInResponse(in,ContentLength))
        {
          // The error log replaces the buffer's contents in place of the OK summary.
          prepareResponseLog_4_error(in,ContentLength,logRepr);
          return;
        }
        logRepr.setLength(0);
        logRepr.append("XML Response ("+ContentLength+" bytes, "+ (new Date().getTime() - StartTime.getTime() )+"ms) :\n");
        logRepr.append("Request Executed with OK status\n");
    }

    /***
     * Fetches the error description and updates <code>logRepr</code> with this error description
     * @param in The xml response.
     * @param ContentLength The length of the xml response
     * @param logRepr The StringBuffer which will be updated with the string representation
     * @throws Exception
    */
    private static void prepareResponseLog_4_error(BufferedInputStream in, int ContentLength, StringBuffer logRepr) throws Exception
    {
        byte byteBuffer[] = new byte[LOG_LINE_SIZE];
        char headerBuf[]=null;
        char trailerBuf[]=null;
        logRepr.setLength(0);
        logRepr.append("XML Response ("+ContentLength+" bytes, "+ (new Date().getTime() - StartTime.getTime() )+"ms) :\n");
        // The mark limit of ContentLength lets reset rewind after both the head and the tail have
        // been read.
        in.mark(ContentLength);
        // For 200 bytes: 70 are read, 60 are skipped, and the last 70 are read; for 100 bytes, the
        // tail is the remaining 30. Each byte becomes one char, so multi-byte text shows byte by
        // byte.
        int trimmedSize = Math.min(ContentLength,LOG_LINE_SIZE);
        //print beginning of the response. size=LOG_LINE_SIZE bytes
        in.read(byteBuffer,0,trimmedSize);
        headerBuf=new char[trimmedSize];
        for(int i=0;i<headerBuf.length;i++) headerBuf[i]=(char)byteBuffer[i];
        logRepr.append(headerBuf);
        //print end of response. size=LOG_LINE_SIZE bytes
        if (ContentLength>LOG_LINE_SIZE)
        {
          if (ContentLength-trimmedSize > LOG_LINE_SIZE)
          {
            in.skip(ContentLength-trimmedSize-LOG_LINE_SIZE);
            trimmedSize=LOG_LINE_SIZE;
          }
          else
          {
            trimmedSize=ContentLength-trimmedSize;
          }
          logRepr.append("  ...\n");
          in.read(byteBuffer,0,trimmedSize);
          trailerBuf=new char[trimmedSize];
          for(int i=0;i<trailerBuf.length;i++) trailerBuf[i]=(char)byteBuffer[i];
          logRepr.append(trailerBuf);
        }//if
        in.reset();
        logRepr.append("\n");
    }

   static Date StartTime;

   /**
    * For each ArgumentHelper, it writes the header, then the value, then the trailer. A "byte[]"
    * value is written raw to os after the header is flushed. Other values are printed with their
    * text form. The trailer is flushed only by the next header or by the caller closing the
    * writer.
    */
   void writeArguments( PrintWriter out, OutputStream os, Vector vArgs ) throws IOException
	{

		int length = vArgs.size();
		for (int i = 0; i < length; i++)
		{
			ArgumentHelper argHelper = (ArgumentHelper) vArgs.get(i);

			out.print(argHelper.getHeader());
			out.flush();

		    if (argHelper.getType().equals("byte[]"))
		    {
				os.write ((byte[]) argHelper.getValue());
				os.flush();
			}
			else
			{
				out.print(argHelper.getValue());
				out.flush();
			}
			out.print(argHelper.getTrailer());
		}
	}

   /**
    * Returns the full reply body; like the stream overload, it retries on another server after any
    * exception.
    */
   public StringBuffer RequestExecute( String data, boolean firstTime, int LastErr ) throws MagicException
	{
      StringBuffer response = new StringBuffer();
      InputStreamReader in = null;
      BufferedReader lineReader;    String line;
      char[] CBegWorkRes = new char[LOG_LINE_SIZE], CEndWorkRes = new char[LOG_LINE_SIZE];
      StringBuffer StrBegWorkRes = new StringBuffer(160);

      /*---------- Error handling if not first time ----------*/
      if (LastErr != 0)
      {
          if (ValidForTryingAppserver()==false)
          {
              setAllConnectionFlags(false);
              throw new MagicException(LastErr, ResName);
          }
          else
          {
              if (LastErr == MagicException.RQGNRC_ERR_APP_IN_USE && ResourceVec.size()==1)
              {
                try{Thread.sleep(500 + (int)( 500 * Math.random() ));}
                catch (InterruptedException e) {}
              }
          }
      }
      /*---------- Send the request ----------*/
      if (firstTime) connection = GetNewConnection();
      try
		{
            connection.setDoInput(true);
            // Logs up to 70 characters from the start and from the end of the request.
            int logLen=Math.min(LOG_LINE_SIZE,data.length());
            data.getChars(0,logLen,CBegWorkRes,0);
            // For data shorter than 70 characters, the head and tail slices are the same full
            // text.
            data.getChars(data.length() -logLen,data.length(),CEndWorkRes,0);
            StrBegWorkRes.setLength(0);StrBegWorkRes.append("\nXML request ("+data.length()+" bytes, "+ new Date().toString()+") :\n");StrBegWorkRes.append(CBegWorkRes,0,logLen);StrBegWorkRes.append("  ...\n");StrBegWorkRes.append(CEndWorkRes,0,logLen);StrBegWorkRes.append("\n");
            if (DebugTo) {Debug_out.println(StrBegWorkRes);}
            Date requestStart = new Date();
            connection.setDoOutput(true);
            PrintWriter out = new PrintWriter(connection.getOutputStream(),true);
            // Autoflush with println pushes the request out; getInputStream then completes the
            // exchange.
            out.println(data);
            lineReader = new BufferedReader( new InputStreamReader(connection.getInputStream()));
            response.setLength(0);
            // readLine drops line breaks, so the response is the lines joined with no separator.
            while ((line = lineReader.readLine()) != null) {
              response.append(line);
            }//while
            StrBegWorkRes.setLength(0);
            StrBegWorkRes.append("XML Response ("+response.length()+" bytes, "+ (new Date().getTime() - requestStart.getTime() )+"ms) :\n");
            int start=0,end=Math.min(LOG_LINE_SIZE,response.length());
            response.getChars(start,end,CBegWorkRes,0);
            StrBegWorkRes.append(CBegWorkRes,0,end);
            // The tail starts at max(end, length-70), so it never overlaps the head; for 100
            // characters, the head is 0..70 and the tail is 70..100.
            if (response.length()>LOG_LINE_SIZE){start=Math.max(end,response.length() -LOG_LINE_SIZE);end=response.length();response.getChars(start,end,CEndWorkRes,0);StrBegWorkRes.append("  ...\n");StrBegWorkRes.append(CEndWorkRes,0,end-start);}
            StrBegWorkRes.append("\n");
            if (DebugTo){Debug_out.println(StrBegWorkRes);}
            // When encryption is configured, the response is decrypted with the pass the request
            // was encrypted with.
            if (EncFlag)
            {
            // EncFlag comes from the Encryption environment entry read in the constructor.
            byte[] NewResponse = xml_out_in.String2byteArr(response.toString());
            response= new StringBuffer(xml_out_in.Encrypt(new String(NewResponse),xml_out_in.EncPass));
            }
		}
		catch (Exception e)
		{
         if(DebugTo){Debug_out.println(e);} setConnectionFlag(true);
         if (ValidForTryingAppserver()==false)
         {
            setAllConnectionFlags(false);
            throw new MagicException(MagicException.RQMRI_ERR_NO_APPSERVER, ResName);
         }
         else
         {response = RequestExecute(data,true,0);}

		}
      // Holds either this attempt's reply or the reply from the recursive retry.
      return response;
	}
}
