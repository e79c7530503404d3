package bririvio.util;

/**
 * 순환 카운트를 반환한다.
 */
public class Next {

    int cur;  // default value -1
    int max;
    int min;

    /**
     * 생성자 0을 최소값으로 사용한다. 타입 : {@link #Next(int _max, int _min, int start_num)}
     *
     * @param _max 최대값
     */
    public Next(int _max){
        set(_max, 0, -1);
    }
    /**
     * 생성자 최소값을 지정한다. 타입 : {@link #Next(int _max, int _min, int start_num)}
     *
     * @param _max 최대값
     * @param _min 최소값
     */
    public Next(int _max, int _min){
        set(_max, _min, -1);
    }
    public Next(int _max, int _min, int start_num){
        set(_max, _min, start_num);
    }
    void set(int _max, int _min, int start_num){
        cur = start_num;
        max   = _max;
        min = _min;
    }

    public int max(){
        return max;
    }
    public int min(){
        return min;
    }
    public int num(){
        return cur;
    }
    // 다음 번호 반환
    public int next(){
        synchronized (this){
            // Wraps to 0 at max, then lifts to min, so values stay in min..max-1; e.g. Next(10, 3)
            // gives 8, 9, 3. With the default start of -1 the first call returns 0, or min when
            // min is above 0.
            cur = (cur + 1) % max;
            if( cur < min ){
                cur = min;
            }
            return cur;
        }
    }
    // 다음 번호 계산
    public int next(int n){
        // Ignores min and does not change cur.
        return (n + 1) % max;
    }

    public String toString() {
		return "Next [cur=" + cur + ", max=" + max + ", min=" + min + "]";
	}
	public static void main(String[] args) {
        Next next = new Next(10);
        for(int i=0;i<20;i++) {
        	Util.log("next "+next.next());
        }

    }
}
