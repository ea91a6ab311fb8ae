/**
 * Bitwise over default-charset bytes: -(crc & 1) masks the polynomial in when the low bit is set;
 * the result is inverted and zero-padded.
 */
public final class Checksum
{
	// CRC-32 байтов текста восемью шестнадцатеричными цифрами
	
	static String crc(String text)
	{
		byte[] bytes = text.getBytes();
		int crc = 0xFFFFFFFF;
		for(int i = 0; i < bytes.length; i++)
		{
			crc ^= bytes[i] & 0xFF;
			for(int k = 0; k < 8; k++)
			{
				crc = (crc >>> 1) ^ (0xEDB88320 & -(crc & 1));
			}
		}
		String hex = Integer.toHexString(~crc).toUpperCase();
		while(hex.length() < 8)
		{
			hex = "0" + hex;
		}
		return hex;
	}
}
