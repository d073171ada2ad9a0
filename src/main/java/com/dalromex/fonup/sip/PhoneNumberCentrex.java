/*
 * True only for three-character strings starting with '*'; null input throws.
 */
package com.dalromex.fonup.sip;

public class PhoneNumberCentrex {
  
  public static boolean isCentrexCode(String phone) {
    
    //centrex code
    if(phone.startsWith("*") && phone.length() == 3) {
      return true;
    }
    
    return false;
  }
}
