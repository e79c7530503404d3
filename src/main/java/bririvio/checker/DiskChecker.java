/*
 * Measures disk latency with two optional tests chosen by command-line flags: sequential writes of
 * one fixed line to a text file, and int writes then reads at random offsets inside a 10 MiB file.
 * The constructor reads every setting from the argument table, and start runs the speed test
 * before the delay test. Each test times every single operation with one SpeedGun and the whole
 * loop with another, logging any operation slower than the tolerance.
 */
package bririvio.checker;

import java.io.RandomAccessFile;
import java.util.Hashtable;

import bririvio.util.Filex;
import bririvio.util.SpeedGun;
import bririvio.util.Util;

/**
 * 디스크 성능을 체크하기 위해 만든 코드                      <br>
 * (1) 한 줄씩 try_count 만큼 파일에 쓰는 속도를 체크       <br>
 * (2) 10메가 파일을 만든 뒤 앞쪽 임의 위치에 int형 값을 쓰고 읽는 속도를 체크      <br>
 *                                                         <br>
 * 허용 지연시간(tolerance)보다 오래 걸리면 로그를 남기고 총 걸린 시간과 체크 횟수를 표시한다. <br>
 */
public class DiskChecker {
	RandomAccessFile mRaf = null;
	Hashtable<String, String> mArgs = null;
	boolean bSpeedCheck = false;
	boolean bDelayCheck = false ;
	int mTryCount = 100000; 
	int mToleranceDelayMillis = 10; // 10ms 

	public DiskChecker(Hashtable<String, String> args) {
		mArgs= args;
		
		// Only a value equal to y, ignoring case, turns a test on; a missing key or any other
		// value leaves it off.
		bSpeedCheck = mArgs.get("check_speed") == null ? false : mArgs.get("check_speed").equalsIgnoreCase("y");
		bDelayCheck = mArgs.get("check_delay") == null ? false : mArgs.get("check_delay").equalsIgnoreCase("y");
		// When try_count or tolerance is absent, these defaults (10000 tries, 10000 ms) replace
		// the field initial values.
		mTryCount = mArgs.get("try_count") == null ? 10000 : Util.atoi(mArgs.get("try_count"));
		mToleranceDelayMillis = mArgs.get("tolerance") == null ? 10000 : Util.atoi(mArgs.get("tolerance"));
	}
	
	public void start() throws Exception {
		if (bSpeedCheck)
			checkSpeed();
		if (bDelayCheck)
			checkDelay();
	}

	void checkSpeed() throws Exception {
		SpeedGun sg_total = new SpeedGun();
		SpeedGun sg_unit = new SpeedGun() ;
		String filename = "write_test.txt";
		String sample_msg = "bSpeedCheck = mArgs.get(check_speed) == null ? false : mArgs.get(check_speed).equalsIgnoreCase(y);";
		
		sg_total.start();
		// The old file is deleted before opening so each run starts from an empty file; the total
		// time also includes this delete, the open and the close.
		Filex.delete(filename) ;
		RandomAccessFile raf = new RandomAccessFile(filename, "rw") ;
		for (int i = 0; i < mTryCount; i ++) {
			sg_unit.start();
			// Each write appends the message bytes with no line separator, so the file grows by
			// the same length every iteration.
			raf.write(sample_msg.getBytes()) ;
			sg_unit.stop();
			if (sg_unit.getElapsedTime() > mToleranceDelayMillis )
				Util.log("too long time of writing one line. time="+sg_unit.getElapsedTime());
		}
			
		raf.close();
		sg_total.stop();

		Util.log("total time of writing to disk is "+sg_total.getElapsedTime());
		Util.log("write count is "+mTryCount);
	}
	
	void checkDelay() throws Exception {
		SpeedGun sg_total = new SpeedGun();
		SpeedGun sg_unit = new SpeedGun() ;		
		String filename = "delaydump.dmp";
		byte[] buff = new byte[1024*1024] ;
		int nPos = 0;
		
		// The file is not deleted first; ten writes of the zeroed 1 MiB buffer from offset 0 make
		// it at least 10,485,760 bytes long.
		RandomAccessFile raf = new RandomAccessFile(filename, "rw") ;
		sg_unit.start();
		for (int i = 0;i < 10; i ++)
			raf.write(buff);
		sg_unit.stop();
		Util.log(filename+" is created. creating time is "+sg_unit.getElapsedTime());
		
		// max is 1048576 / 4 = 262144 and serves as a byte-offset bound, so every seek lands in
		// the first 256 KiB and a 4-byte int ends at byte 262147 at most, well inside the file.
		int max = buff.length / 4 ;
		// start int write 
		sg_total.start() ;
		for (int i = 0;i < mTryCount; i ++) {
			// Math.random scaled and cast gives 0..999999; for example 0.5 gives 500000, and
			// 500000 % 262144 = 237856.
			nPos = ((int)(Math.random() * 1000000) % max);
			sg_unit.start();
			raf.seek(nPos);
			raf.writeInt(1);
			sg_unit.stop();
			if (sg_unit.getElapsedTime() > mToleranceDelayMillis)
				Util.log("too long time of writing INT. time="+sg_unit.getElapsedTime());
		}
		sg_total.stop();
		Util.log("writing INT. total time=["+sg_total.getElapsedTime()+"] try count=["+mTryCount+"]");
		
		// start int read 
		sg_total.start() ;
		for (int i = 0;i < mTryCount; i ++) {
			nPos = ((int)(Math.random() * 1000000) % max);
			sg_unit.start();
			raf.seek(nPos);
			raf.readInt();
			sg_unit.stop();
			if (sg_unit.getElapsedTime() > mToleranceDelayMillis)
				Util.log("too long time of writing INT. time="+sg_unit.getElapsedTime());
		}
		sg_total.stop();
		Util.log("read INT. total time=["+sg_total.getElapsedTime()+"] try count=["+mTryCount+"]");
		
		raf.close();
		
	}
	
	public static void main(String args[]) {
		try {
			Util.llog("options");
			Util.llog("-check_speed : y or n");
			Util.llog("-check_delay : y or n");
			Util.llog("-try_count : count to run");
			Util.llog("-tolerance : tolerance for delay. milliseconds");
			Util.llog("") ;   			
			new DiskChecker(Util.parseArguments(args)).start();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
