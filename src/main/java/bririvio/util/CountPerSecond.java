package bririvio.util;

public class CountPerSecond {
    int currentCount;
    int maxCountPerSecond;
    long countStartTime;
    long minimumSleepTime = 30;
    long SECOND = 1000;

    public CountPerSecond(int cps){
        currentCount = 0;
        setCountPerSecond(cps);
    }
    public void setCountPerSecond(int n){
        if( n < 1 ){
            maxCountPerSecond = 1000;
            Debug.log("invalid CPS. set CPS as 1");
        }else {
            maxCountPerSecond = n;
        }
    }
    public void setMinimumSleepTime(int n){
        if( n < 0 ) n = 1;
        minimumSleepTime = n;
    }
    /*
    초당 횟수를 확인하고 sleep 시간을 계산한다.
    cps 가 1초당 1 건일 경우 1건이 즉시 처리되면 나머지 시간을 sleep 해준다.
    cps 가 1초당 2 건인 경우 2건이 즉시 처리되면 나머지 시간을 sleep 해준다.
    */
    int calCPS(){
        long now = System.currentTimeMillis();
        // The first call of each window records when the window started.
        if( currentCount++ == 0 ){
            countStartTime = now;
        }
        // After maxCountPerSecond calls the window closes and the rest of the second is returned;
        // e.g. cps 10 reached within 200 ms gives 800 ms. Less than minimumSleepTime left gives
        // minimumSleepTime, and a window longer than a second gives 0.
        if( currentCount >= maxCountPerSecond ){
            currentCount = 0;
            long time2sleep = SECOND - (now-countStartTime);
            if( time2sleep < 0 ) return 0;
            if( time2sleep < minimumSleepTime ) time2sleep = minimumSleepTime;
            return (int)time2sleep;
        }
        return 0;
    }
    /*
    * 1000ms 안에 처리 횟수와 delay 횟수를 계산하여 나머지 시간을 sleep 한다.*/
    public void countNSleep(){
        int time2sleep = calCPS();
        if( time2sleep > 0 ){
            Util.sleep(time2sleep);
        }
    }

    /*
    * 1000ms 안에 처리 횟수와 delay 횟수를 계산하여 나머지 시간을 return 한다.
    * */
    public int countNGetTimeToSleep(){
        // The window is counted and reset exactly as in countNSleep; the caller does the sleeping.
        return calCPS();
    }

    public String toString(){
        return Stringx.merge("currentCount={}, cps={}", currentCount, maxCountPerSecond);
    }

    void trySleep(){
        long remain_time = SECOND - (System.currentTimeMillis() - countStartTime);

        if(remain_time < minimumSleepTime) {

            Util.sleep(minimumSleepTime);
        }else{
            Util.sleep( remain_time );
        }
    }
    public static void main(String ... args){
        try {
            CountPerSecond cps = new CountPerSecond(10);
            while(true){
                Util.sleep(5);
                cps.countNSleep();
                Debug.log(cps.toString());
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

}
