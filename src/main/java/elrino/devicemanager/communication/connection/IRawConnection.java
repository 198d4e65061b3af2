package elrino.devicemanager.communication.connection;

import elrino.devicemanager.communication.exception.MessageIOException;

/**
 * Raw connection
 * This interface allows direct access to the connection without message parsing
 */
public interface IRawConnection
{
	public int getReadTimeout();
	public void setReadTimeout(int readTimeout);

	public byte readByte() throws MessageIOException;
	public void writeBytes(byte[] data) throws MessageIOException;
}
