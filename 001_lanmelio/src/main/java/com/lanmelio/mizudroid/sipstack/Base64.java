/*
 * Converts between bytes or text and Base64 using the A-Z, a-z, 0-9, '+', '/' alphabet with '='
 * padding. ALPHABET maps 6-bit values to characters, and DECODE_TABLE maps ASCII back with -1 for
 * other characters. The string encoders take bytes in the default charset or UTF-8 and pass them
 * to encodeBlock. Decoding goes through decodeChars, which trims a length that is not a multiple
 * of four and skips bad groups.
 */
package com.lanmelio.mizudroid.sipstack;

public final class Base64 {

  private static char[] ALPHABET = new char[64];

  static {
    int i = 0;
    for (char c = 'A'; c <= 'Z'; c++)
      ALPHABET[i++] = c;
    for (char c = 'a'; c <= 'z'; c++)
      ALPHABET[i++] = c;
    for (char c = '0'; c <= '9'; c++)
      ALPHABET[i++] = c;
    ALPHABET[i++] = '+';
    ALPHABET[i] = '/';
  }

  private static byte[] DECODE_TABLE = new byte[128];

  static {
    // Textual order matters: this block reads ALPHABET, whose static block runs first.
    for (int i = 0; i < DECODE_TABLE.length; i++)
      DECODE_TABLE[i] = -1;
    for (int i = 0; i < 64; i++)
      DECODE_TABLE[ALPHABET[i]] = (byte) i;
  }

  public static String encode(String data) {
    return new String(encodeChars(data.getBytes()));
  }

  public static String encodeUtf8(String data) {
    try {
      return new String(encodeChars(data.getBytes("UTF-8")));
    } catch (Throwable e) {
      return new String(encodeChars(data.getBytes()));
    }
  }

  private static char[] encodeChars(byte[] data) {
    return encodeBlock(data, data.length);
  }

  /**
   * max1 counts the significant output characters, and later slots get '='. Example: 1 byte gives
   * max1 2 and "xx=="; 2 bytes give max1 3 and one '='.
   */
  private static char[] encodeBlock(byte[] plain, int length) {
    int i = 0, j = 0;
    int max1 = (length * 4 + 2) / 3;
    char[] coded = new char[((length + 2) / 3) * 4];
    while (i < length) {
      int a = plain[i++] & 0xff;
      int b = (i < length) ? plain[i++] & 0xff : 0;
      int c = (i < length) ? plain[i++] & 0xff : 0;
      int triplet = (a << 16) | (b << 8) | c;
      coded[j++] = ALPHABET[(triplet >>> 18) & 63];
      coded[j++] = ALPHABET[(triplet >>> 12) & 63];
      coded[j] = (j < max1) ? ALPHABET[(triplet >>> 6) & 63] : '=';
      j++;
      coded[j] = (j < max1) ? ALPHABET[triplet & 63] : '=';
      j++;
    }
    return coded;
  }

  /**
   * Same algorithm as encodeBlock, but it writes ASCII bytes and reads them back as UTF-8; any
   * exception yields "".
   */
  public static String encodeBytes(byte[] data, int length) {
    try {
      int i = 0, j = 0;
      int max1 = (length * 4 + 2) / 3;
      byte[] coded = new byte[((length + 2) / 3) * 4];
      while (i < length) {
        int a = data[i++] & 0xff;
        int b = (i < length) ? data[i++] & 0xff : 0;
        int c = (i < length) ? data[i++] & 0xff : 0;
        int triplet = (a << 16) | (b << 8) | c;
        coded[j++] = (byte)(ALPHABET[(triplet >>> 18) & 63]);
        coded[j++] = (byte)(ALPHABET[(triplet >>> 12) & 63]);
        coded[j] = (byte)((j < max1) ? ALPHABET[(triplet >>> 6) & 63] : '=');
        j++;
        coded[j] = (byte)((j < max1) ? ALPHABET[triplet & 63] : '=');
        j++;
      }
      return new String(coded, 0, j, "UTF-8");
    } catch (Throwable e) {
      return "";
    }
  }

  public static String decode(String encoded) {
    return new String(decodeToBytes(encoded));
  }

  public static String decodeUtf8(String encoded) {
    try {
      return new String(decodeToBytes(encoded), "UTF-8");
    } catch (Throwable e) {
      return new String(decodeToBytes(encoded));
    }
  }

  public static byte[] decodeToBytes(String encoded) {
    return decodeChars(encoded.toCharArray());
  }

  private static byte[] decodeChars(char[] encoded) {
    int length= encoded.length;
    // Drops up to three trailing characters until the length is a multiple of four, for example 10
    // becomes 8. Inputs of one to three characters throw.
    if (length % 4 != 0) {
      --length;
      if (length % 4 != 0)
        --length;
      if (length % 4 != 0)
        --length;
      if (length % 4 != 0)
        --length;
      if (length <= 0)
        throw new IllegalArgumentException(
          "Length of Base64 encoded input string is not a multiple of 4.");
    }
    while (length > 0 && encoded[length - 1] == '=')
      length--;
    // Size comes from the length after '=' stripping. Example: "QQ==" leaves 2 chars, so 1 byte;
    // the missing chars read as 'A', which is 0.
    byte[] plain = new byte[length * 3 / 4];
    int i = 0, j = 0;
    while (i < length) {
      char ch0 = encoded[i++];
      char ch1 = encoded[i++];
      char ch2 = (i < length) ? encoded[i++] : 'A';
      char ch3 = (i < length) ? encoded[i++] : 'A';
      // A group with a non-ASCII or non-alphabet character is not decoded: its bytes stay 0 and j
      // skips three.
      if (ch0 > 127 || ch1 > 127 || ch2 > 127 || ch3 > 127) {
        j = Math.min(j + 3, plain.length);
        continue;
      }
      byte b0 = DECODE_TABLE[ch0];
      byte b1 = DECODE_TABLE[ch1];
      byte b2 = DECODE_TABLE[ch2];
      byte b3 = DECODE_TABLE[ch3];
      if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0) {
        j = Math.min(j + 3, plain.length);
        continue;
      }
      int o0 = ((((int)b0) <<2)|(((int)b1) >>>4));
      int o1 =((( ((int)b1) &0xf)<<4)|( ((int)b2) >>>2));
      int o2 = (( ((int)b2) &3)<<6)|( (int)b3 );
      plain[j++] = (byte) o0;
      if (j < plain.length)
        plain[j++] = (byte) o1;
      if (j < plain.length)
        plain[j++] = (byte) o2;
    }
    return plain;
  }
}
