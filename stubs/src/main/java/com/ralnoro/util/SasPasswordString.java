// Stand-in for the vendor utility library's com.ralnoro.util.SasPasswordString,
// which encodes passwords as "{SASnnn}" strings. The vendor's schemes are not
// reproduced: "sas002" here is the stand-in's own reversible scheme, the UTF-8
// bytes XORed with a fixed key and then Base64-encoded, after the "{SAS002}" prefix.
// Strings encoded by the vendor's library cannot be decoded by it.
package com.ralnoro.util;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Pattern;

/**
 * Encodes and decodes passwords.
 */
public final class SasPasswordString
{
   private static final String SAS002 = "{SAS002}";

   private static final byte[] KEY = "DPRO-sas002-stand-in".getBytes(StandardCharsets.US_ASCII);

   private static final Pattern ENCODED = Pattern.compile("(?i)^\\{sas\\d{3}\\}.*", Pattern.DOTALL);

   private SasPasswordString()
   {
   }

   /**
    * @return true if the string starts with an encoding prefix "{SASnnn}".
    */
   public static boolean isEncoded(String s)
   {
      return ENCODED.matcher(s).matches();
   }

   /**
    * @param type The encoding; only "sas002" is known.
    * @param s The plain string.
    * @return the encoded string.
    * @throws SasPasswordEncodingException if the encoding is not known.
    */
   public static String encode(String type, String s) throws SasPasswordEncodingException
   {
      if ( !"sas002".equalsIgnoreCase(type) )
         throw new SasPasswordEncodingException("Unknown password encoding: " + type);
      byte[] bytes = xor(s.getBytes(StandardCharsets.UTF_8));
      return SAS002 + Base64.getEncoder().encodeToString(bytes);
   }

   /**
    * @param s A string made by encode.
    * @return the plain string.
    * @throws SasPasswordEncodingException if the string is not in a form this class made.
    */
   public static String decode(String s) throws SasPasswordEncodingException
   {
      if ( !s.regionMatches(true, 0, SAS002, 0, SAS002.length()) )
         throw new SasPasswordEncodingException("Not a " + SAS002 + " encoded string.");
      byte[] bytes;
      try
      {
         bytes = Base64.getDecoder().decode(s.substring(SAS002.length()));
      }
      catch (IllegalArgumentException e)
      {
         throw new SasPasswordEncodingException("Bad " + SAS002 + " encoded string: " + e.getMessage());
      }
      try
      {
         return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(xor(bytes))).toString();
      }
      catch (CharacterCodingException e)
      {
         throw new SasPasswordEncodingException("Bad " + SAS002 + " encoded string: not UTF-8 text.");
      }
   }

   private static byte[] xor(byte[] bytes)
   {
      byte[] result = new byte[bytes.length];
      for ( int i = 0; i < bytes.length; i++ )
         result[i] = (byte)(bytes[i] ^ KEY[i % KEY.length]);
      return result;
   }
}
