/*
 * Checked exception that carries only a message string.
 */
package bririvio.nio;

public class SocketWriteException extends Exception {
	public SocketWriteException(String msg) {
		super(msg);
	}
}
