package bririvio.template;

import bririvio.util.Util;

public class ShutdownHooker extends Thread {

    Statex process = null;
    long max_waiting_time = 0;

    public ShutdownHooker(Statex proc, int max_waiting_seconds){
        process = proc;
        // The seconds are multiplied in int arithmetic; a negative argument falls back to a 10000
        // ms wait.
        max_waiting_time = max_waiting_seconds * 1000;
        if( max_waiting_time < 0 ){
            max_waiting_time = 10000;
        }
    }

    /*
     * 프로세스 종료 이후 추가 작업을 하기위해 사용하는 코드이다.
     *
     * 종료요청 신호를 보내고 프로세스의 상태값을 monitoring한다.
     * 1. 정상 종료 시는 Statex.STOP 시 종료한다.
     * 2. 비정상 종료 시는 대기시간 timeout 시 종료한다.
     *
     */
    public void run() {
        try {
            long time = System.currentTimeMillis();
            process.setStatus(Statex.REQUEST_STOP);
            while(true){
                if( process.getStatus() == Statex.STOP ){
                    return;
                }
                // Status is polled once a second, so the hook may return up to a second after the
                // process reaches STOP.
                Util.sleep(1000);

                if( System.currentTimeMillis() - time > max_waiting_time) {
                    return;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
