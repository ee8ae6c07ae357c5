package com.torrazo.j2ee;

/**
 * <p>Description: This class holds args of different types, along with the byte[] args.</p>
 */
public class ArgumentHelper
{
	/**
	 * Header for argument
	 */
	private String argumentHeader;
	/**
	 * Trailer for argument
	 */
	private String argumentTrailer;
	/**
	 * The argument type
	 */
	private String argumentType;
	/**
	 * The argument value
	 */
	private Object argumentValue;

	/**
	 * Constructor
	 * @param argHeader Specifies the argument header
	 * @param argValue Specifies the argument value
	 * @param argTrailer Specifies the argument trailer
	 * @param argType Specifies the argument type
	 */
    public ArgumentHelper(String argHeader, Object argValue, String argTrailer, String argType)
    {
    	// The constructor and setters store references only; nothing is checked, so a null type
    	// makes writeArguments fail on equals.
    	argumentHeader = argHeader;
    	argumentTrailer = argTrailer;
    	argumentValue = argValue;
    	argumentType = argType;
    }

	/**
	 * Sets the argument header
	 * @param argHeader Specifies the argument header
	 */
	public void setHeader(String argHeader)
	{
		// The header is written before the value, and the trailer after it, with no separator
		// added by the writer.
		argumentHeader = argHeader;
	}

	/**
	 * Sets the argument trailer
	 * @param argTrailer Specifies the argument trailer
	 */
	public void setTrailer(String argTrailer)
	{
		argumentTrailer = argTrailer;
	}

	/**
	 * Sets the argument value
	 * @param argValue Specifies the argument value
	 */
	public void setValue(Object argValue)
	{
		argumentValue = argValue;
	}

	/**
	 * Sets the argument type
	 * @param argType Specifies the argument type
	 */
	public void setType(String argType)
	{
		// Only the exact string "byte[]" makes the value go out as raw bytes; any other type is
		// printed through its string form.
		argumentType = argType;
	}

	/**
	 * Returns the argument header
	 * @return Argument header
	 */
	public String getHeader()
	{
		return argumentHeader;
	}

	/**
	 * Returns the argument trailer
	 * @return argument trailer
	 */
	public String getTrailer()
	{
		return argumentTrailer;
	}

	/**
	 * Returns the argument value
	 * @return argument value
	 */
	public Object getValue()
	{
		return argumentValue;
	}

	/**
	 * Returns the argument type
	 * @return argument type
	 */
	public String getType()
	{
		return argumentType;
	}
}
