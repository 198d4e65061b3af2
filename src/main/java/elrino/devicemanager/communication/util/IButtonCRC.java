package elrino.devicemanager.communication.util;

/**
 * Dallas/Maxim iButton CRC-8 (x^8 + x^5 + x^4 + 1, reflected 0x8C, start value 0, no final XOR).
 * update() may be called several times; the CRC runs on over all bytes given so far.
 */
public class IButtonCRC {

	private int crc;

	public void update(byte[] data)
	{
		for (byte b : data)
		{
			crc ^= b & 0xFF;
			for (int i = 0; i < 8; i++)
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
		}
	}

	public byte getCRC()
	{
		return (byte)crc;
	}
}
