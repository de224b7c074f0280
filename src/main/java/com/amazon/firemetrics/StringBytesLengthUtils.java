/*
 * Cuts a string to a UTF-8 byte limit by walking it one code point at a time, adding each one's
 * encoded length from utf8Length until the next one would pass the limit.
 */
package com.amazon.firemetrics;

/**
 * Cuts strings to a length in bytes of UTF-8, the unit that metric schemas limit.
 */
public class StringBytesLengthUtils {

  /**
   * Returns value when its UTF-8 form is at most maxLength bytes long, else its longest prefix that
   * is, never splitting a character.
   */
  public static String truncateIfNeeded(String value, int maxLength) {
    int bytes = 0;
    int end = 0;
    while (end < value.length()) {
      final int codePoint = value.codePointAt(end);
      bytes += utf8Length(codePoint);
      // Example: "aé€" with maxLength 4 sums 1, then 3, then 6, which is more than 4, so end stays
      // at 2 and "aé" is returned. A maxLength of 0 or less gives an empty string.
      if (bytes > maxLength) {
        break;
      }
      // A supplementary character spans two chars, so end skips both halves of the pair together.
      end += Character.charCount(codePoint);
    }
    // substring gives value itself when all of it fits.
    return value.substring(0, end);
  }

  private static int utf8Length(int codePoint) {
    if (codePoint < 0x80) {
      return 1;
    } else if (codePoint < 0x800) {
      return 2;
    } else if (codePoint < 0x10000) {
      return 3;
    }
    return 4;
  }
}
