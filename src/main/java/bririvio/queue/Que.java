package bririvio.queue;

/**
 * 크기를 정하지 않는 Queuex. 1000 * 1000 건까지 담는다.
 */
public class Que<TYPE> extends Queuex<TYPE> {
	public Que() {
		super(1000 * 1000);
	}
}
