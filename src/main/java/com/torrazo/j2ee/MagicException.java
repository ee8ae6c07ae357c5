/*
 * Carries a negative numeric status code and an optional resource description, and turns the code
 * into a readable message that both toString and getMessage return.
 */
package com.torrazo.j2ee;

public class MagicException extends Exception {

	public static final int RQ_INF_TERMINATE_THREAD	        = -2;
	 public static final int RQMRG_INF_IN_PROGRESS          = -33;
    public static final int RQMRG_INF_CLOSE_APPSERV        = -34;
    public static final int RQMRB_INF_APP_NOT_FOUND        = -41;
    public static final int RQMRB_INF_APP_IN_USE           = -42;
    public static final int RQGNRC_ERR_APP_NOT_FOUND       = -103;
    public static final int RQGNRC_ERR_APP_IN_USE          = -104;
    public static final int RQGNRC_ERR_CNCT_REFUSED_RT     = -109;
    public static final int RQGNRC_ERR_NO_ENGINE_READY     = -116;
    public static final int RQMRI_ERR_APPL_REJECTED        = -128;
    public static final int RQMRI_ERR_MODE_REJECTED        = -129;
    public static final int RQMRI_ERR_BAD_MCF              = -130;
    public static final int RQMRI_ERR_BAD_PRG              = -131;
    public static final int RQMRI_ERR_BAD_ARGS             = -132;
    public static final int RQMRI_ERR_ACCESS_DENIED        = -133;
    public static final int RQMRI_ERR_LIMITED_LICENSE_PART = -134;
    public static final int RQMRI_ERR_LIMITED_LICENSE_HTTP = -135;
    public static final int RQMRI_ERR_LIMITED_LICENSE_CS   = -136;
    public static final int RQMRI_ERR_PRG_REJECTED         = -137;
    public static final int RQMRI_ERR_RT_ERROR_MSG         = -138;
    public static final int RQMRI_ERR_PRG_NOT_EXTERNAL     = -261;
    public static final int RQMRI_ERR_LIMITED_LICENSE      = -270;
    public static final int RQMRI_ERR_BAD_XML_RESPONSE     = -400;
    public static final int RQMRI_ERR_NO_APPSERVER         = -401;
    public static final int UNKNOWN                        = -10000;

	/**
	 * May hold any int, not only the constants above; values that toString does not list, UNKNOWN
	 * among them, get the "UNKNOWN Error." text.
	 */
	public int code;
	/**
	 * Appended to every message; it stays null with the one-argument constructor, so string
	 * concatenation then prints "null" at the end of the text.
	 */
	public String URLName;

	public MagicException( int _code )
	{
		// The superclass message is left empty because getMessage is overridden below and builds
		// the text from code instead.
		super("");
		code = _code;
	}

	public MagicException( int _code, String _URLName )
	{
		super("");
		code = _code;
		URLName = _URLName;
	}

	/**
	 * Only some of the declared codes have their own text; for example RQMRG_INF_IN_PROGRESS or
	 * RQGNRC_ERR_APP_NOT_FOUND fall to default. For RQMRI_ERR_RT_ERROR_MSG the second constructor
	 * argument is itself the whole message.
	 */
	public String toString()
	{
		switch (code)
		{
		case RQGNRC_ERR_APP_IN_USE:
			return "Application in use.   "+ URLName;
		case RQMRI_ERR_MODE_REJECTED:
			return "Bad Application Mode.   "+ URLName;
		case RQMRI_ERR_APPL_REJECTED:
			return "Application Rejected.   "+ URLName;
		case RQMRI_ERR_BAD_MCF:
			return "Application Not Found.   "+ URLName;
		case RQMRI_ERR_BAD_PRG:
			return "Program Not Found.   "+ URLName;
		case RQMRI_ERR_BAD_ARGS:
			return "Incorrect Arguments.   "+ URLName;
		case RQMRI_ERR_ACCESS_DENIED:
			return "Access Denied.   "+ URLName;
		case RQMRI_ERR_LIMITED_LICENSE_CS:
			return "Maximum number of hits was reached.   "+ URLName;
		case RQMRI_ERR_LIMITED_LICENSE:
			return "Limited version - current request type is prohibited.   "+ URLName;
		case RQMRI_ERR_PRG_NOT_EXTERNAL:
			return "Program is not set as External.   "+ URLName;
		case RQMRI_ERR_RT_ERROR_MSG:
			return URLName;
		case RQMRI_ERR_BAD_XML_RESPONSE:
			return "Bad XML Result from Enterprise Server.   "+ URLName;
		case RQMRI_ERR_NO_APPSERVER:
			return "Enterprise Server Not Found.   "+ URLName;
		default:
			return "UNKNOWN Error.   " + URLName;
		}
	}

	/**
	 * Delegating here means code that logs getMessage sees the same text as toString.
	 */
	public String getMessage()
	{
		return toString();
	}

}
