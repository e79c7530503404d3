/*
 * Holds the most recent error code and message for subclasses; each setter overwrites them, and
 * clearErrMsg resets the code to 0 and the message to empty.
 */
package bririvio.template;

import bririvio.util.Stringx;

public abstract class ErrorMsg {
	int lastErrorCode = 0;
	String lastErrorMsg = "";
	public String getErrMsg() {
		return lastErrorMsg;
	}
	public int getErrCode() {
		return lastErrorCode;
	}
	public void clearErrMsg() {
		lastErrorCode = 0;
		lastErrorMsg = "";
	}
	public void setErrMsg(Object o) {
		setErrMsg(o.toString());
	}
	/**
	 * Changes only the message; the code keeps its old value until clearErrMsg or the code-taking
	 * overload.
	 */
	public void setErrMsg(String s) {
		lastErrorMsg = s;
	}
	public void setErrMsg(String fmt, Object ... args) {
		lastErrorMsg = Stringx.mergeFast(fmt, args);
	}
	public void setErrMsg(int error_code, String fmt, Object ... args) {
		lastErrorCode = error_code;
		setErrMsg(fmt, args);
	}

	public static void main(String[] args) {
	}
}
