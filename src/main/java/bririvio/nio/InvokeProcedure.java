package bririvio.nio;

/**
 * selector thread 에서 실행할 작업.
 */
public interface InvokeProcedure {
	int work();
}
