/*
 * Maps each character to an upper-case initial letter. ASCII letters are upper-cased directly.
 * Other characters are encoded as GB2312, and the two-byte value is found among the ascending
 * thresholds in table; the index found picks the letter from alphatable. Characters below the
 * first threshold or above the last map to '*', and String2Alpha drops those when it builds a
 * string of initials.
 */
package com.ixdalia.SlideOnDesk;

public class HanziUtil
{
	
	private static final char[] alphatable = {'A','B','C','D','E','F','G',
											'H','I','J','K','L','M','N','O','P','Q',
	    									'R','S','T','U','V','W','X','Y','Z'};
	
	private static final int[] table = new int[] {
	
	        45217, 45253, 45761, 46318, 46826, 47010, 47297, 47614,
	        47614, 48119, 49062, 49324, 49896, 50371, 50614, 50622,
	        50906, 51387, 51446, 52218, 52218, 52218, 52698, 52980,
	        53689, 54481, 55289
	    };
	
	/**
	 * Index i matches when gb is at least table[i] and below the next threshold that differs from
	 * table[i]. A run of equal thresholds is handled by its first index, so later duplicates are
	 * never returned. For the last index the upper bound table[26] is included.
	 */
	private static boolean match(int i, int gb)
	{
		if (gb < table[i])
	        return false;
	
	    int j = i + 1;
	
	    // 跳过起始编码相同的字母
	    while (j < 26 && (table[j] == table[i]))
	        j++;
	
	    if (j == 26)
	        return gb <= table[j];
	    else
	        return gb < table[j];
	}
	
	private static int gbValue(char ch)
	{// 取得字符的GB2312编码值
	    String str = new String();
	    str += ch;
	    try
	    {
	        byte[] bytes = str.getBytes("GB2312");
	        if (bytes.length < 2)
	            return 0;
	        // Joins the two bytes into an unsigned big-endian 16-bit value. A one-byte result,
	        // such as ASCII, returns 0, which maps to '*'.
	        return (bytes[0] << 8 & 0xff00) + (bytes[1] & 0xff);
	    }
	    catch (Exception e)
	    {
	        // This value is below table[0], so a character that fails to encode maps to '*'.
	        return 42;
	    }
	}
	
	public static char Char2Alpha(char ch)
	{
		
		if (ch >= 'a' && ch <= 'z')
		{
			ch = (char) (ch - 'a' + 'A');
			return ch;
		}
	
		if (ch >= 'A' && ch <= 'Z')
			return ch;
	
		int gb = gbValue(ch);
	
		if (gb < table[0])
			return '*';
		int i;
		// Thresholds are tried in ascending order, so the first match is the correct band.
		for (i = 0; i < 26; i++)
		{
			if (match(i, gb))
				break;
		}
	
		if (i >= 26)
			return '*';
		else
			return alphatable[i];
	}
	
	public static String String2Alpha(String SourceStr)
	{
		String Result = "";
		int i;
		try
		{
			int StrLength = SourceStr.length();
			for (i = 0; i < StrLength; i++)
			{
				char ch = Char2Alpha(SourceStr.charAt(i));
				if(ch!='*' )
				{
					Result += ch;
				}
			}
		}
		catch (Exception e)
		{
			// A null SourceStr throws inside the try, and the result is a single space.
			Result = " ";
		}
		return Result;
	}
}
