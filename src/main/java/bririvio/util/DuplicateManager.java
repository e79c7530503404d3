/*
 * Remembers which inputs have been seen by storing only the Base64 digest from the sha256 helper,
 * paired with its insertion time, so callers can reject repeats within an expiry window. insert
 * adds a digest unless one is already present, delete removes it, and pruner, when called, drops
 * entries older than expireTime at most once per expireCheckPeriod. The map can be saved to and
 * reloaded from a text file. Its first line is a JSON header holding the expiry settings in
 * seconds, followed by one digest,time line per entry.
 */
package bririvio.util;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

import bririvio.security.SHA;

public class DuplicateManager {
    public static int R_ALREADY_EXIST = 0;
    public static int R_SUCCESS = 1;

    /**
     * Maps each digest to its insertion time in epoch milliseconds; the raw keys are never kept,
     * so stored entries can be checked but not turned back into input.
     */
    Hashtable<String, Long> encryptedKeys = new Hashtable<String, Long>();

    /**
     * In milliseconds, one hour by default. Zero or less makes insert store nothing, and a
     * negative value also makes pruner skip its scan.
     */
    long expireTime = 3600000;          // 유효 시간(유지 시간)
    long expireCheckPeriod = 60000;     // 만료시간 체크 주기(기본 1분)
    /**
     * Zero at start, so with ordinary periods the first pruner call scans.
     */
    long lastCheckTime = 0;
    SHA sha256 = new SHA(256);

    String dataFile = null; // {dataFile}.dm

    public DuplicateManager(){

    }
    public void setDataFile(String data_file){
        dataFile = data_file;
    }
    /*
    * 처리 가능한 유효 시간을 설정한다.(초)
    *
    * */
    public void setExpireTime(int seconds){
        // Multiplies as long so large second counts do not overflow int; 3600 becomes 3600000 ms.
        // There is no clamp, so zero or a negative value disables storage in insert.
        expireTime = seconds * 1000L;
    }

    /*
        정상적으로 데이터를 입력한 후 해당 시간 경과후 해시 맵에서 삭제되도록 하기 위하여 체크하는 주기를 설정한다. - 초
    * */
    public void setExpireCheckPeriod(int seconds){
        // Any result under 1 ms, meaning zero or negative seconds, falls back to one second.
        expireCheckPeriod = seconds * 1000L;
        if( expireCheckPeriod < 1 ){
            expireCheckPeriod = 1000;
        }
    }

    /*
    현재 저장되어 있는 데이터 건수를 리턴한다.
    * */
    public int count(){
        return encryptedKeys.size();
    }
    public boolean containsKey(String key){
        // Hashes the same way insert does, so the lookup matches the stored digest.
        Long reg_time = encryptedKeys.get(sha256.encryptToBase64(key));
        if( reg_time == null ){
            return false;
        }
        // An entry older than expireTime reports absent even before pruner removes it. With
        // registration at 1000 ms and expireTime 500, a check at 1600 returns false.
        if( System.currentTimeMillis() - reg_time < expireTime){
            return true;
        }
        return false;
    }
    /*
    발생 받은 데이터의 원본이 해시맵에 등록한다.
    입력된 데이터는 단방향 없으로 암호화 하여 저장한다.
    key를 map에 없을 때만 정상적으로 삽입하고 1(R_SUCCESS를 리턴한다.

    1건이라로 있을 경우 0(R_ALREADY_EXIST)를 리턴한다.*/
    public int insert(String key){
        // With expiry disabled nothing is stored and R_SUCCESS is returned.
        if( expireTime <= 0 ){
            return R_SUCCESS;
        }
        return insertEncryptedKey(sha256.encryptToBase64(key));
    }
    public int insert(byte[] key){
        if( expireTime <= 0 ){
            return R_SUCCESS;
        }
        return insertEncryptedKey(sha256.encryptToBase64(key));
    }
    int insertEncryptedKey(String encrypted_key){
        // Ignores age: a stored digest that has expired but is not yet pruned still returns
        // R_ALREADY_EXIST, and its original time is kept rather than refreshed.
        if( encryptedKeys.containsKey(encrypted_key) ){
            return R_ALREADY_EXIST;
        }else{
            encryptedKeys.put(encrypted_key, System.currentTimeMillis());
            return R_SUCCESS;
        }
    }
    /*
    key를 삭제 한다.
    삭제 되었을 때는 1을 리턴한다. 없을 때는 0을 리턴한다.
    */
    public int delete(String key){
        return deleteEncryptedKey(sha256.encryptToBase64(key));
    }
    public int delete(byte[] key){
        return deleteEncryptedKey(sha256.encryptToBase64(key));
    }
    int deleteEncryptedKey(String encrypted_key){
        // remove returns the old time or null, which maps to 1 or 0.
        Long reg_time = encryptedKeys.remove(encrypted_key);
        if( reg_time == null ){
            return 0;
        }
        return 1;
    }

    public int pruner(){
        try {
            if( expireTime < 0 ){
                return 0;
            }
            // Throttles scans: within expireCheckPeriod of the last finished scan, the call
            // returns 0 without looking at any entry.
            if( System.currentTimeMillis() - lastCheckTime < expireCheckPeriod ){
                return 0;
            }
            Enumeration<String> keys = encryptedKeys.keys();
            long now = System.currentTimeMillis();
            int count = 0 ;
            while( keys.hasMoreElements() ){
                String key = keys.nextElement();
                // The test is strictly greater, so an entry exactly expireTime old survives this
                // pass.
                if( now - encryptedKeys.get(key) > expireTime ){
                    encryptedKeys.remove(key);
                    count++;
                }
            }
            // Taken after the scan, so the next interval counts from when the scan ended.
            lastCheckTime = System.currentTimeMillis();
            return count;
        }catch(Exception e){
            e.printStackTrace();
            // -1 tells failure apart from a scan that removed nothing.
            return -1;
        }
    }
    /*
    처리 완료된 데이터를 파일로 저장한다.

     1. 헤더 데이터는 map 형식으로 만들어 json 형태로 저장한다.
        (version, count, format, expireTime, expireCheckPeriod 등 데이터 저장 정보를 저장해 놓는다.)
     2. key 값과 time을 csv 형태로 저장한다.
    */

    public int loadFromDataFile(){
        // Uses the path given to setDataFile.
        return loadFromDataFile(dataFile);
    }
    public int loadFromDataFile(String file){
        // Cleared first, so a missing file leaves an empty map and returns 0.
        encryptedKeys.clear();
        BufferedReader br = null;
        try {
            if( !Filex.isFile(file) ){
                return 0;
            }

            br = new BufferedReader(new FileReader(file));

            String fileinfo = br.readLine();
            ObjectMapper json = new ObjectMapper();
            // The first line must be a JSON object. Its expireTime and expireCheckPeriod, in
            // seconds, replace the current settings through loadInfo.
            HashMap<String, Object> info = json.readValue(fileinfo, new TypeReference<HashMap<String, Object>>() {});

            loadInfo(info);

            while(true){
                String line = br.readLine();
                if( line == null ) break;
                String ss[] = line.split(",");
                // Reading stops at the first line without a second comma-separated field, such as
                // a blank line; entries read before it are kept.
                if( ss.length < 2 ){
                    break;
                }
                // Keys are trimmed and times are parsed as long. A non-numeric time throws, which
                // clears the whole map and returns -1.
                encryptedKeys.put(ss[0].trim(), new Long(ss[1]));
            }
            return 1;
        }catch(Exception e){
            e.printStackTrace();
            encryptedKeys.clear();
            return -1;
        }finally{
            try{
                br.close();
            }catch(Exception e){

            }

        }
    }

    public int saveToDataFile(){
        return saveToDataFile(dataFile);
    }
    public int saveToDataFile(String file){
        FileChannel fc = null;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fc = fos.getChannel();

            int buffer_count = 1000;
            int count  =0;
            // Room for 1000 lines of 128 bytes. The loop below flushes after every 1002 lines, so
            // lines must average under about 127 bytes to fit.
            ByteBuffer buffer = ByteBuffer.allocate(buffer_count * 128);
            ObjectMapper json = new ObjectMapper();
            HashMap<String, String> info = makeHeaderInfo();
            // The header goes first as a single JSON line so that loadFromDataFile can read it
            // with one readLine.
            buffer.put(json.writeValueAsBytes(info));
            buffer.put("\r\n".getBytes());
            buffer.flip();
            fc.write(buffer);
            buffer.clear();
            Enumeration<String> keys = encryptedKeys.keys();
            while( keys.hasMoreElements() ){
                String key = keys.nextElement();
                buffer.put(String.format("%s,%s\r\n", key, encryptedKeys.get(key)).getBytes());
                // count++ tests the old value, so the flush happens when the 1002nd line since the
                // last flush is added; counting then restarts from 0.
                if( count++ > 1000 ){
                    buffer.flip();
                    fc.write(buffer);
                    buffer.clear();
                    count = 0;
                }
            }
            // Writes the remaining partial batch; flip makes the write read from the buffer's
            // start up to the last byte put.
            buffer.flip();
            fc.write(buffer);
            return 1;
        }catch(Exception e){
            e.printStackTrace();
            return -1;
        }finally {
            try {
                fc.close();
                fos.close();
            }catch(Exception e){
            }
        }
    }

    int loadInfo(Map info){
        // Header values are strings in seconds, and the setters turn them back into milliseconds,
        // so a saved 3600 restores 3600000.
        setExpireCheckPeriod(Util.atoi(info.get("expireCheckPeriod")));
        setExpireTime(Util.atoi(info.get("expireTime")));
        return 0;
    }
    public HashMap<String, String> makeHeaderInfo(){
        HashMap<String, String> info = new HashMap<>();
        info.put("version", "dm-v1.0.0");
        info.put("count", encryptedKeys.size()+"");
        info.put("format", "key,long-type-time");
        // Integer division to seconds drops milliseconds: 1500 ms is saved as 1 and reloads as
        // 1000.
        info.put("expireTime", expireTime / 1000+"");
        info.put("expireCheckPeriod", expireCheckPeriod / 1000+"");
        return info;
    }
    public static void main(String[] args) {
        try {
            DuplicateManager dm = new DuplicateManager();
            DecimalFormat df = new DecimalFormat("00000000");

            int try_count = 10000000;

            String x = "";
            String s = "지정할 수 있는 패턴 형식은 '0' 과 '#'을 사용 하여 지정한다." + Util.getLineSeparator();


            while (x.getBytes().length <= 2048) {
                x += s;
            }

            Debug.log("start..");

            Debug.log("load...r=%s, dm=%s", dm.loadFromDataFile("d:/temp/duplicatemanager.dm"),dm.makeHeaderInfo());

            for (int i = 0; i < try_count ; i++) {
                // A timestamp plus an eight-digit counter keeps every key in the run distinct, so
                // a repeat within the run means two inputs produced the same digest.
                String sender = Timex.toFormat14()+df.format(i);
                String key = sender + x;

                if (i % 10000 == 0) {
                    Debug.log("insert cnt=%s", dm.count());
                    Debug.log("dm info=%s", dm.makeHeaderInfo());
                }

                // insert returns 0 for a digest already present, so any value under 1 stops the
                // loop.
                if( dm.insert(key) < 1){
                    Debug.log("dup! sha! %s", sender);
                    break;
                }
            }
            Debug.log("done.... dm=%s", dm.makeHeaderInfo());
            Debug.log("dup test... dup=%s, dm=%s", dm.insert("0100000000"+"1"+x), dm.makeHeaderInfo());

            while (true) {
                Debug.log("start pruner..");
                // Repeated every second, but pruner only scans once per expireCheckPeriod and
                // removes nothing until entries pass the one-hour default, so most calls report 0.
                int n_res = dm.pruner();
                Debug.log("done pruner.. %s", n_res);
                Debug.log("dm info=%s", dm.makeHeaderInfo());
                Util.sleep(1000);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

}
