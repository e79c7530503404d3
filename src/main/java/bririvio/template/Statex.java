package bririvio.template;

import bririvio.util.Timex;
import bririvio.util.Util;

/**
 * Runs a status-driven loop on the calling thread until the status becomes STOP; subclasses
 * override the do* callbacks and move between states with setStatus.
 */
public abstract class Statex extends ErrorMsg implements Runnable{

    /**
     * Starts in SLEEP, so the loop only sleeps and calls doSleep until something sets another
     * status.
     */
    private volatile int status = SLEEP;               // 현재 프로세스 상태값
    private int sleepTime = 1000;           // 기본  sleep 시간(밀리초)
    private long lastLoopTime = System.currentTimeMillis();

    String name;


    public void run(){
        startStatex();
    }

    public void setLookUpState(Statex state, int look_state, int next_state){
        this.lookupStateInstance = state;
        this.lookupState = look_state;
        this.lookupNextState = next_state;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void updateLastLoopTimeAsNow(){
        lastLoopTime = System.currentTimeMillis();
    }
    public long getLastLoopTime(){
        return lastLoopTime;
    }
    public String getLastLoopTimeString(){
        return Timex.toFormat14(lastLoopTime);
    }
    /**
     * 기본 sleep 시간을 밀리초로 설정한다. default 1000 millisecond(1초)
     *
     * @param nn
     */
    public void setSleepMillis(int nn) {
        this.sleepTime = nn;
    }
    public static final int NORMAL = 888000;             // 정상 처리 시 호출됨
    public static final int ABNORMAL = 888001;           // 비정상 처리 시 호출됨
    public static final int REQUEST_STOP = 888002;       // 중지 요청
    public static final int STOP = 888003;               // 중지
    public static final int REQUEST_SLEEP = 888004;      // 잠자기 요청
    public static final int SLEEP   = 888005;            // 잠자기
    public static final int PREPARATION = 888006;        // 준비 중

    Statex lookupStateInstance = null;
    int lookupState = NORMAL;
    int lookupNextState = REQUEST_STOP;
    public void startStatex(){
        boolean is_run = true;

        Thread.currentThread().setName(getName()==null?"undefined by Statex":getName());

        while( is_run ) {
            // lookup을 사용할 경우 -- slave class 상태가 unnormal 등 문제가 생길 경우 문제가 생기 class 반응 하기 위함
            try {
                // When the watched instance is not in lookupState, this one moves to
                // lookupNextState; with the defaults, a watched instance that is no longer NORMAL
                // makes this one stop. Exceptions here are ignored.
                if (lookupStateInstance != null && lookupStateInstance.getStatus() != lookupState) {
                    setStatus(lookupNextState);
                }
            }catch(Exception e){}

            // NORMAL, ABNORMAL and PREPARATION do not sleep, so their callbacks must block or pace
            // themselves or the loop spins.
            switch (getStatus()) {
                // ====================  정상 상태 상태값 =========================
                case NORMAL:
                    doNormal();
                    break;                                          // 정상 상태 일때 처리 내용
                // ==================  비정상 상태 상태값 ==========================
                case ABNORMAL:
                    doAbnormal();
                    break;
                // ==================  정지 요청 상태값 ==========================
                case REQUEST_STOP:
                    doRequestStop();
                    // Setting STOP after the callback ends the loop on the next pass.
                    setStatus(STOP);
                    break;                          // 종료 요청 시 처리 내용(상태값은 변경하지 말것)
                // ==================  프로세스 종료 상태값 ==========================
                case STOP:
                    is_run = false;
                    break;
                // ==================  잠자기 요청 상태값 ==========================
                case REQUEST_SLEEP:
                    doRequestSleep();
                    setStatus(SLEEP);
                    break;
                // ========================   잠자기 상태값 ============================
                case SLEEP:
                    // Each SLEEP pass waits sleepTime first; doSleep has to change the status to
                    // leave this state.
                    Util.sleep(sleepTime);
                    doSleep();
                    break;                                          // 잠자기 상태일 때 처리 내용
                // ========================   준비 상태값 ============================
                case PREPARATION:
                    doPreparation();
                    break;                                          // 준비 중 상태일 때 처리 내용
                default:
                    setStatus(ABNORMAL);
                    Util.log(Util.getMethodName(this)+": invalid status=["+status+"]");
                    break;

            }
            // Updated after every pass, so getLastLoopTime shows whether the loop is still
            // turning.
            lastLoopTime = System.currentTimeMillis();
        }
    }

    public void doNormal(){}                          // 정상 상태 일때 처리 내용
    public void doAbnormal(){}                        // 비정상 처리 시 처리할 내용
    public void doRequestSleep(){}                    // 잠자기 요청 시 처리 내용
    public void doSleep(){}                           // 잠자기 상태일 때 처리 내용
    public void doPreparation(){}                     // 준비 중 상태일 때 처리 내용
    public void doRequestStop(){}                     // 종료 요청 시 처리 내용(상태값은 변경하지 말것)

    /**
     * STOP is final, and once REQUEST_STOP is set only STOP is accepted, so a stop request cannot
     * be replaced by another state.
     */
    public synchronized void setStatus(int s) {
        if( status == STOP ) return;
        if( status == REQUEST_STOP && s != STOP ) return;
        status = s;
    }

    public static String toString(int n) {
        switch(n) {
            case NORMAL        : return "NORMAL";
            case ABNORMAL      : return "ABNORMAL";
            case REQUEST_STOP  : return "REQUEST_STOP";
            case STOP          : return "STOP";
            case REQUEST_SLEEP : return "REQUEST_SLEEP";
            case SLEEP         : return "SLEEP";
            case PREPARATION   : return "PREPARATION";
        }
        return "UNKNOWN";
    }
    public String getStatusString() {
        return toString(status);
    }

    public int getStatus() {
        return status;
    }

    public String getCurrentInfo(){
        return "";
    }

}
