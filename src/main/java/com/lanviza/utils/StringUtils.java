/*
 * Holds string helpers: joining collections or arrays with a delimiter, UTF-8 URL encoding and
 * decoding, lowercase hex with or without colons, and an email check against Android's pattern.
 */
package com.lanviza.utils;

import android.text.TextUtils;
import android.util.Patterns;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class StringUtils {
	public static String join(Collection<String> strings) {
		return StringUtils.join(strings, Character.valueOf(','));
	}

	public static String join(Collection<String> strings, Character delimiter) {
		StringBuilder result = new StringBuilder();
		boolean first = true;
		for (String s : strings) {
			// A null delimiter joins with nothing between items: ["a","b"] gives "a,b" with ','
			// and "ab" with null.
			if (!first && delimiter != null) {
				result.append(delimiter);
			}
			result.append(s);
			first = false;
		}
		return result.toString();
	}

	public static String join(String[] strings) {
		return StringUtils.join(Arrays.asList(strings));
	}

	public static String join(String[] strings, Character delimiter) {
		return StringUtils.join(Arrays.asList(strings), delimiter);
	}

	public static String urlEncode(String input) {
		try {
			return URLEncoder.encode(input, "UTF-8");
		} catch (Throwable e) {
			return null;
		}
	}

    public static String urlDecode(String input) {
        try {
            // Before decoding, "\xNN" escapes are rewritten to "%NN" so URLDecoder handles them
            // too: "a\x20b" becomes "a%20b" and then "a b". On a malformed escape the input comes
            // back unchanged.
            return URLDecoder.decode(input.replaceAll("\\\\x([0-9a-fA-F][0-9a-fA-F])", "%$1"), "UTF-8");
        } catch (Exception e) {
            return input;
        }
    }
    public static String toHex(byte [] input) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < input.length; i++) {
			// Adding 0x100 forces three hex digits and substring(1) drops the leading 1 while
			// keeping a leading zero: byte 0x0a gives "10a", then "0a".
			String hex = Integer.toString( ( input[i] & 0xff ) + 0x100, 16).substring( 1 );
			buffer.append(hex);
		}

		return buffer.toString();
	}

	public static String toHexWithColons(byte [] input)
	{
		String pre = toHex(input);
		char[] out = new char[pre.length() + pre.length() / 2];

		for (int i = 0, j = 0; i < pre.length(); i += 2, j += 3)
		{
			out[j] = pre.charAt(i);
			out[j + 1] = pre.charAt(i + 1);
			out[j + 2] = ':';
		}

		// Each byte takes three slots and the trailing colon is cut off: two bytes give "ab:cd",
		// five characters; empty input gives "".
		return new String(out, 0, Math.max(out.length - 1, 0));
	}

	public static String joinList(List list) {
	    	StringBuilder builder = new StringBuilder();
	    	boolean first = true;
	    	for (Object item : list) {
	    	    if (!first) {
	    	        builder.append(',');
	            }
	            first = false;
	    		builder.append(item);
	        }
		return builder.toString();
	}

	public static boolean isValidEmail(CharSequence target) {
		if (TextUtils.isEmpty(target)) {
			return false;
		} else {
			return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}

}
