package bririvio.util;

/**
 * start 와 stop 사이의 시간(밀리초)을 잰다.
 */
public class SpeedGun {
	long startTime = 0;
	long stopTime = 0;

	public void start() {
		startTime = System.currentTimeMillis();
	}
	public void stop() {
		stopTime = System.currentTimeMillis();
	}
	/**
	 * 마지막 start 부터 마지막 stop 까지.
	 */
	public long getElapsedTime() {
		return stopTime - startTime;
	}
	/**
	 * 마지막 start 부터 지금까지, stop 된 뒤에는 stop 까지.
	 */
	public long getRunningTime() {
		return (stopTime >= startTime ? stopTime : System.currentTimeMillis()) - startTime;
	}
	/**
	 * 마지막 stop 시각(epoch 밀리초). stop 한 적이 없으면 0.
	 */
	public long getLastStopTime() {
		return stopTime;
	}
}
