/*
 * Checked exception that carries only a message string.
 */
package bririvio.nio;

public class SocketReadException extends Exception {
	public SocketReadException(String msg) {
		super(msg);
	}
}
