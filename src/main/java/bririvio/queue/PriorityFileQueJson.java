/*
 * Applies the same weighted multi-queue design to Map entries, with each priority backed by a
 * FileQueJson. The constructor stores settings only; launch2FileSystem then creates one queue per
 * colon-separated ratio entry and fills the mPopIDX slot table. push, pop, count, shrink and the
 * status methods need that launch first. pop walks the slots through mNext so heavier queues are
 * tried more often, and it returns the first non-empty map. main pushes ten thousand copies of one
 * twenty-field map into priority 3 and drains them.
 */
package bririvio.queue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import bririvio.template.ErrorMsg;
import bririvio.util.Debug;
import bririvio.util.Next;
import bririvio.util.Util;

public class PriorityFileQueJson extends ErrorMsg {

    /**
     * Index is the priority; each entry is a child queue named base name plus that index.
     */
    FileQueJson[] mFileQues = null;
    /**
     * Slot table mapping each pop turn to a queue index, sized to the sum of the ratio weights.
     */
    int[] mPopIDX = null;
    int mPopPosition = 0;
    Next mNext = null;
    
    String mQuePath=null, mQueName = null;
    int mRecordSize = -1;
    String mRatio = "";
    /**
     * Empty selects the size-only setup for every child queue in launch2FileSystem.
     */
    String mSchemaText = "";
    

    public PriorityFileQueJson(String que_path, String que_name, int record_size, String pop_ratio){
        // A path that cannot be canonicalized prints a stack trace and leaves the size at -1, so
        // launch2FileSystem later returns -1.
        try {
            /* Path Setting ,,, Start */
            mQuePath = (new File(que_path)).getCanonicalPath();
            
            /* Que Name Setting */
            mQueName = que_name;
            
            /* Record Size Setttings */
            setRecordSize(record_size);
            
            /* Pop Ratio Setting */
            mRatio = pop_ratio;
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void setRecordSize(int size){
        mRecordSize = size;
    } 

    public int launch2FileSystem(){
        // A negative size means no record size was set before launching.
        if ( mRecordSize < 0 ) {
            setErrMsg("RecordSize is negative. plz set it to use before");
            return -1;
        }
        
        // With ratio "5:4:3:2:1" and name "pfq-json" this creates pfq-json0 to pfq-json4.
        String[] arrs = Util.explode(mRatio, ":");
        mFileQues = new FileQueJson[arrs.length];
        FileQueJson fq = null;
        
        int sum=0, n=0;
        for( int i=0; i < mFileQues.length; i++){
            String que_name = mQueName+i;
            fq =  new FileQueJson( mQuePath, que_name, mRecordSize);
            
            /*
             * Schema Text Loading ,, 
             */
            if(mSchemaText.length() < 1){
                fq.setRecordSizeOnlyMemory(mRecordSize);
            }else{
                fq.setSchemaWithText(mSchemaText);
            }
            
            if ( fq.launch2FileSystem() == false ){
                setErrMsg("can't launch filequeue=[{}] err=[{}]", que_name, fq.getErrMsg());
                return -1;
            }
            
            // Compared after launching so a queue file already on disk with another record size
            // fails the whole launch.
            if ( mRecordSize != fq.getRecordSize() ){
                setErrMsg("record size is different between given size and file's");
                return -1;
            }
            
            mFileQues[i] = fq;
            sum += Util.atoi( arrs[i]);
        } 

        // For "5:4:3:2:1" the table holds 15 slots: five for queue 0, four for queue 1, down to
        // one for queue 4.
        mPopIDX = new int[sum];
        mNext = new Next(sum);
        
        int k=0;
        for( int i=0; i < mFileQues.length; i++){
            n = Util.atoi( arrs[i]);
            for ( int j=0; j < n; j++ ){
                mPopIDX[k++] = i;
            }

        }

        mPopPosition = mNext.next();
        
        return 0;
    }
    

    public int push(int priority, Map map){
        // An out-of-range priority returns -100 with no error message set; a child failure is
        // reported through getErrMsg.
        if ( priority < 0 ||  priority >= mFileQues.length) return -100;
        int n_res = 0;
        n_res = mFileQues[priority].push(map);
        if(n_res < 0) setErrMsg("can't push. err={}" , mFileQues[priority].getErrMsg());
        return n_res;
    }
    
    /**
     * Synchronized so slot selection and the mNext advance happen as one step per caller.
     */
    synchronized public Map pop(){
    	int start_idx = 0; 
        FileQueJson fq = null;
        Map map = null;
        
        start_idx = mPopPosition;
        do {
            fq = mFileQues[mPopIDX[mPopPosition]];
            mPopPosition = mNext.next();
            
            map = fq.pop();
            // A null map from a child means failure, so the walk stops and returns null instead of
            // trying other queues.
            if( map == null){
                setErrMsg("pop fail. fq=[{}] err=[{}]", fq.getFileName(), fq.getErrMsg());
                return null;
            }
            // An empty map means that queue has nothing, so the next slot's queue is tried.
            if (map.size() > 0 ) {
                return map;
            }
        } while ( mPopPosition != start_idx);
        
        // Returned when the walk has come back to its starting slot without finding data; callers
        // tell empty from failure by null versus size 0.
        return new HashMap();
    }
    
    
    @Override
    public String toString(){
        String s_res = "";
        s_res = s_res + "Priority Queue Infoamtion. Queue Count=[" + mFileQues.length + "]" + Util.getLineSeparator();
       for (int i=0; i < mFileQues.length; i++){
           s_res += "Queue[" + i + "] data=[" + mFileQues[i].count() + "] size=[" + mFileQues[i].count() + "]" + Util.getLineSeparator() ;
       } 
       return s_res;
    }
    
    public String getStatus(){
        String s_res = "";
        String LF = Util.getLineSeparator();
        
        for (int i=0; i < mFileQues.length; i++){
            s_res += "PRIORITY QUEUE:" + i + ":" + mFileQues[i].count() + ":" + mFileQues[i].count() + LF;
        }
        
        return s_res;
     }    
    
    public int count(){
        int sum = 0;
        for (int i=0; i < mFileQues.length; i++){
            sum += mFileQues[i].count();
        } 
        return sum;
    }

    /**
     * Returns -1 for an unknown priority.
     */
    public int count(int idx){
        if( idx < 0 || idx >= mFileQues.length)return -1;
        return mFileQues[idx].count();
    }
    
    /**
     * Passes n to every child and always returns 0.
     */
    public int shrink(int n){
        for (int i=0; i < mFileQues.length; i++ ){
            mFileQues[i].shrink(n);
        }
        return 0;
    }
    
    public String getSchemaAsText(){
        return mSchemaText;
    }
    
    public ArrayList<String> getSchema(){
        return RecordSchemaMaker.parse(mSchemaText);
    }

    /**
     * Creates a fresh Record per call; with no schema text it prints the exception and returns
     * null.
     */
    public Record getRecord(){
        try {
            if( mSchemaText.length() < 1 )
                throw new Exception("SchemaText is not set. set schema text before call");
            Record record = new Record(RecordSchemaMaker.parse(mSchemaText));
            return record;
        } catch (Exception e) {
           e.printStackTrace();
        }
        return null;
    }


    public static void main(String[] args) {
        try {
            // Weights 5:4:3:2:1 with record size 1024 give five queues.
            PriorityFileQueJson fq_json = new PriorityFileQueJson("D:\\temp", "pfq-json", 1024, "5:4:3:2:1");
            if ( fq_json.launch2FileSystem() < 0){
                Debug.log("can't launch.. err=%s", fq_json.getErrMsg());
                return ;
            }

            Debug.log("start...");
            HashMap map = new HashMap();
            for( int i=0; i < 20; i++){
                map.put("field" + i, "fdafdsafdsafdsa dakfdlas; jkfd" + i);
            }
            
            int max = 10000;
            // All ten thousand pushes go to priority 3 with the same map, so only that queue holds
            // data.
            for ( int i=0; i < max; i++){
                fq_json.push(3, map);
            }
            Debug.log("push is completed");
            
            // Drains all but one entry so the final pop below shows one real map.
            for ( int i=0; i < max-1; i++){
                fq_json.pop();
            }
            Debug.log("%s", fq_json.pop());
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
