/*
 * Normalizes dialed phone numbers. Every non-digit is stripped except a leading '+' or '*' and a
 * trailing '#'. The leading digits are then rewritten against a default country prefix, and a
 * trailing '*' is dropped. normalize runs removeIllegalCharacters, then the first-pass check, then
 * a second pass only when the number began with '0', then the last-character check, all editing
 * one StringBuffer. normalizeAndAddPlus then prefixes '+' unless the result already starts with
 * '+', '*' or '00'. The prefix comes from setDefaultPrefix or, while that is null, from the
 * settings' MSISDN prefix.
 */
package com.dalromex.fonup.sip;

import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.util.StringUtils;

public class PhoneNumber {
		
	private static String sDefaultPrefix;
		
	public static String normalizeAndAddPlus(String phoneNumber)
	{
	  String [] validPrefixes = {"+", "*", "00"};
    String normalizedPhone = normalize(phoneNumber);
    
    //normalize returns null for null input and empty or blank input unchanged
    if (StringUtils.isNullOrEmptyWhenTrimmed(normalizedPhone))
    {
      // Null, empty and blank input return null, as does input such as "abc" that normalizes to an
      // empty string.
      return null;
    }
    
    //ignore adding + before phone number because if starts with:
    //+ number is ok
    //* number is ok because is reserved by system (voicemail deposit, cred transfer and so on)
    //00 number is ok
    for(String validPrefix: validPrefixes)
    {
      if(normalizedPhone.startsWith(validPrefix))
      {
        return normalizedPhone;
      }
    }

    // Example: "+48 123-456" normalizes to "48123456", because the first pass drops the '+', and
    // leaves here as "+48123456".
    normalizedPhone = "+" + normalizedPhone;
    
    return normalizedPhone;
  }
	
	/**
	 * Normalizes a Vippie phone number.
	 */
	public static String normalize(String number)
	{
		if (StringUtils.isNullOrEmptyWhenTrimmed(number))
		{
			return number;
		}
		
		number = removeIllegalCharacters(number);
		
		StringBuffer buffer = new StringBuffer(number);
		
		if (buffer.length() > 0) 
		{
			char firstCharacter = checkFirstCharacterFirstPass(buffer);
			
			// we have to check something more if first character is 0
			if(buffer.length() > 0 && firstCharacter == '0') {		  
        // Example: "0123" loses its '0' in the first pass, then '1' triggers the default prefix in
        // the second pass, giving the prefix followed by "123". "0048123" loses both zeros and
        // becomes "48123".
        if (buffer.length() > 0) {
          checkFirstCharacterSecondPass(buffer);
        }
			}
		}
			
		if (buffer.length() > 0)
		{
			checkLastCharacter(buffer);
		}
			
		return buffer.toString();
	}
	
	/**
	 * Removes all non digit characters from input number, except ones on first and last position.
   * Returns number with characters at first and last position that are not digits.
	 * @param number
	 */
	private static String removeIllegalCharacters(String number)
	{
    final char [] firstCharAllowedCharacters = {'+', '*'};
    final char [] lastCharAllowedCharacters = {'#'};
	  
		Character firstCharacter = null;
		Character lastCharacter = null;
	
		if(number.length() > 0) {
		  firstCharacter = number.charAt(0);
      if(number.length() > 1) {
        // Only taken when the length is above one, so a single character is never appended both as
        // first and last.
        lastCharacter = number.charAt(number.length() - 1);
      }
		}
		
		//delete all non digit characters
		number = number.replaceAll("\\D", "");
		
		StringBuffer buffer = new StringBuffer(number.length() + 2);
		
		//check first character - allowed ones are '+' and '*'
		if(firstCharacter != null && contains(firstCharacter, firstCharAllowedCharacters)) {
		  buffer.append(firstCharacter);
		}
		buffer.append(number);
		
		//check last character - allowed one is '#'
		if(lastCharacter != null && contains(lastCharacter, lastCharAllowedCharacters)) {
      buffer.append(lastCharacter);
    }
		
		return buffer.toString();
    
	}

	/**
	 * Check if given character is in characters array.
	 */
	private static boolean contains(char character, char [] characters) {
    
	  for(char currentCharacter: characters) {
	    if(character == currentCharacter) {
	      return true;
	    }
	    
	  }

	  return false;
    
  }

  /**
	 * Checks first character of phone number. If it is '*' or '9', it ignores it. If it is '+' or '0',
	 * removes it. Otherwise inserts default prefix. Returns the original first character.
	 */
	private static char checkFirstCharacterFirstPass(StringBuffer buffer)
	{
		char firstCharacter = buffer.charAt(0); 
		
		switch (firstCharacter)
		{
			case '*':
			case '9':
			  //ignore first character
			  break;
			case '+':
				buffer.delete(0, 1);
				break;
			case '0':
				buffer.delete(0, 1);
				break;
			default:
				// A number with no recognised leading character, such as "5551234", gets the
				// default prefix inserted in front.
				buffer.insert(0, getDefaultPrefix());
		}
		
		return firstCharacter;
	}
	
	
   /**
   * Checks again first character of phone number. If it is '*', ignores it; if it is '0', removes it;
   * otherwise inserts default prefix.
   */
  private static char checkFirstCharacterSecondPass(StringBuffer buffer)
  {
    char firstCharacter = buffer.charAt(0); 
    
    switch (firstCharacter)
    {
      case '*':
        //ignore first character
        break;
      case '0':
        buffer.delete(0, 1);
        break;
      default:
        buffer.insert(0, getDefaultPrefix());
    }
    
    return firstCharacter;
  }
	
	
	/**
	 * Checks the last character of phone number. If it is '*', removes it. Returns last character of string.
	 */
	private static char checkLastCharacter(StringBuffer buffer)
	{
		int lastCharacterPosition = buffer.length() - 1;
		char lastCharacter = buffer.charAt(lastCharacterPosition);
		
		switch (lastCharacter)
		{
		  // Reachable when the whole input was a lone "*": the buffer becomes empty, and
		  // normalizeAndAddPlus then returns null.
		  case '*':
		  //remove '*' on the end
		  buffer.delete(lastCharacterPosition, lastCharacterPosition + 1);
		  break;
			default:
				break;
		}
		
		return lastCharacter;
	}

  /**
	 * Sets default prefix - always returns default prefix for current country after this call.
	 */
	public static void setDefaultPrefix(String countryPrefix)
	{
		sDefaultPrefix = countryPrefix;
	}
	
	/**
	 * Returns default prefix.
	 */
	private static String getDefaultPrefix()
	{
		if (sDefaultPrefix != null)
		{
			return sDefaultPrefix;
		}
		else
		{
			// Used whenever no prefix was set, or it was set back to null.
			return VippieApplication.getSettings().getMSISDNPrefix();
		}
	}
}
