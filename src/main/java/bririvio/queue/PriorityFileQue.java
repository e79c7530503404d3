/*
 * Spreads fixed-size records over several file-backed FileQue instances, one per priority, and
 * pops from them in a weighted rotation. The constructors only store the directory, base name,
 * record size and a colon-separated ratio. launch2FileSystem must run next: it opens one queue per
 * ratio entry and builds the mPopIDX slot table that push, pop, count and shrink depend on. Each
 * weight fixes how many slots name its queue, and pop walks the slots through mNext, so heavier
 * queues are visited more often. Schema text, when set, is handed to every child queue and fixes
 * the record size.
 */
package bririvio.queue;

import java.io.File;
import java.util.ArrayList;

import bririvio.template.ErrorMsg;
import bririvio.util.Filex;
import bririvio.util.Next;
import bririvio.util.Util;

public class PriorityFileQue extends ErrorMsg {

    /**
     * One queue per ratio entry; the array index is the priority number used by push, pushString
     * and count(idx).
     */
    FileQue[] mFileQues = null;
    /**
     * Maps each pop slot to a queue index; launch2FileSystem builds it, e.g. ratio "2:1" gives [0,
     * 0, 1].
     */
    int[] mPopIDX = null;
    /**
     * Current slot in mPopIDX, kept between calls so each pop resumes where the previous one
     * stopped.
     */
    int mPopPosition = 0;
    Next mNext = null;

    String mQuePath = null, mQueName = null;
    int mRecordSize = -1;
    /**
     * Colon-separated weights, one per priority queue, in priority order.
     */
    String mRatio = "";
    /**
     * Empty means no schema, so launch2FileSystem gives each child queue only the raw record size.
     */
    String mSchemaText = "";

    public PriorityFileQue(String que_path, String que_name, int record_size,
            String pop_ratio) {
        // If canonicalizing the path throws, the stack trace is printed and the later fields keep
        // their defaults, so the record size stays -1 and launch2FileSystem returns -1.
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

    /**
     * Leaves the record size at -1, so setRecordSize or a schema setter must be called before
     * launch2FileSystem.
     */
    public PriorityFileQue(String que_path, String que_name, String pop_ratio) {
        try {
            /* Path Setting ,,, Start */
            mQuePath = (new File(que_path)).getCanonicalPath();

            /* Que Name Setting */
            mQueName = que_name;

            /* Pop Ratio Setting */
            mRatio = pop_ratio;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setRecordSize(int size) {
        mRecordSize = size;
    }

    /*
     * Schema Text Loading. user can load text from file and analyzing and
     * make a record
     */
    public int setSchemaWithFileName(String schema_file) {
        // The raw text is kept for the child queues, while the record size is derived from the
        // schema read from the same file.
        mSchemaText = Filex.getText(schema_file);
        Record record = new Record(RecordSchemaMaker.getSchema(schema_file));
        setRecordSize(record.recordSize());
        return 0;
    }

    /*
     * Schema Text Loading. user can give the schema text directly and
     * analyzing and make a record
     */
    public int setSchemaWithText(String schema_text) {
        // The record size comes from the parsed schema and replaces any size given to the
        // constructor.
        mSchemaText = schema_text;
        Record record = new Record(RecordSchemaMaker.parse(schema_text));
        setRecordSize(record.recordSize());
        return 0;
    }

    public int launch2FileSystem() {
        // A negative size means none was set by the constructor, setRecordSize or a schema.
        if (mRecordSize < 0) {
            setErrMsg("RecordSize is negative. plz set it to use before");
            return -1;
        }

        // Each ratio entry becomes one queue named base name plus index; with name "pq" and ratio
        // "5:4:3:2:1" the queues are pq0 to pq4 and sum ends at 15.
        String[] arrs = Util.explode(mRatio, ":");
        mFileQues = new FileQue[arrs.length];
        FileQue fq = null;

        int sum = 0, n = 0;
        for (int i = 0; i < mFileQues.length; i++) {
            String que_name = mQueName + i;
            fq = new FileQue(mQuePath, que_name);

            if (mSchemaText.length() < 1) {
                fq.setRecordSizeOnlyMemory(mRecordSize);
            } else {
                fq.setSchemaWithText(mSchemaText);
            }

            if (fq.launch2FileSystem() == false) {
                setErrMsg("can't launch filequeue=[{}] err=[{}]", que_name,
                        fq.getErrMsg());
                return -1;
            }

            // Checked after launching so a queue file already on disk with a different record size
            // is rejected instead of being mixed in.
            if (mRecordSize != fq.getRecordSize()) {
                setErrMsg("record size is different between given size and file's");
                return -1;
            }

            mFileQues[i] = fq;
            sum += Util.atoi(arrs[i]);
        }

        // Fills every slot: "5:4:3:2:1" gives five 0s, four 1s, three 2s, two 3s and one 4, so
        // queue 0 owns 5 of the 15 slots.
        mPopIDX = new int[sum];
        mNext = new Next(sum);

        int k = 0;
        for (int i = 0; i < mFileQues.length; i++) {
            n = Util.atoi(arrs[i]);
            for (int j = 0; j < n; j++) {
                mPopIDX[k++] = i;
            }
        }

        mPopPosition = mNext.next();

        return 0;
    }

    public int push(int priority, byte[] buff) {
        // An out-of-range priority returns -100 without touching any queue; unlike pop, push takes
        // no lock.
        if (priority < 0 || priority >= mFileQues.length)
            return -100;
        int n_res = 0;
        n_res = mFileQues[priority].push(buff);
        return n_res;
    }

    /*
     * push with string. user can push the String instead of byte, this source
     * is only existed for string field ,,,
     */
    public int pushString(int priority, String data) {
        if (priority < 0 || priority >= mFileQues.length)
            return -100;
        int n_res = mFileQues[priority].pushString(data);
        return n_res;
    }

    /**
     * Synchronized so concurrent callers cannot pick the same slot, since the queue is chosen and
     * mNext advanced before the child pop.
     */
    synchronized public int pop(byte[] buff) {
        int start_idx = 0;
        int n_res = 0;
        FileQue fq = null;
        start_idx = mPopPosition;
        // Tries the queue at the current slot, advances, and moves on while that queue returns 0;
        // the loop ends when the position comes back to this call's starting slot, and then 0 is
        // returned.
        do {
            fq = mFileQues[mPopIDX[mPopPosition]];
            mPopPosition = mNext.next();

            n_res = fq.pop(buff);
            // A negative result from a child stops the walk at once and is passed on, with its
            // error recorded here.
            if (n_res < 0) {
                setErrMsg("pop fail. fq=[{}] err=[{}]", fq.getFileName(),
                        fq.getErrMsg());
                return n_res;
            }
            if (n_res > 0)
                return n_res;
        } while (mPopPosition != start_idx);

        return 0;

    }

    @Override
    public String toString() {
        String s_res = "";
        s_res = s_res
                + "Priority Queue Infoamtion. Queue Count=["
                + mFileQues.length
                + "]"
                + Util.getLineSeparator();
        for (int i = 0; i < mFileQues.length; i++) {
            s_res += "Queue[" + i + "] data=[" + mFileQues[i].count()
                    + "] size=[" + mFileQues[i].count() + "]"
                    + Util.getLineSeparator();
        }
        return s_res;
    }

    public String getStatus() {
        String s_res = "";
        String LF = Util.getLineSeparator();

        for (int i = 0; i < mFileQues.length; i++) {
            s_res += "PRIORITY QUEUE:" + i
                    + ":" + mFileQues[i].count() + ":"
                    + mFileQues[i].count() + LF;
        }

        return s_res;
    }

    /**
     * Sums the child counts; mFileQues is null until launch2FileSystem has succeeded.
     */
    public int count() {
        int sum = 0;
        for (int i = 0; i < mFileQues.length; i++) {
            sum += mFileQues[i].count();
        }
        return sum;
    }

    /**
     * An unknown priority gives -1 rather than an exception.
     */
    public int count(int idx) {
        if (idx < 0 || idx >= mFileQues.length)
            return -1;
        return mFileQues[idx].count();
    }

    /**
     * Passes n to every child queue, ignores their results and always returns 0.
     */
    public int shrink(int n) {
        for (int i = 0; i < mFileQues.length; i++) {
            mFileQues[i].shrink(n);
        }
        return 0;
    }

    public String getSchemaAsText() {
        return mSchemaText;
    }

    public ArrayList<String> getSchema() {
        return RecordSchemaMaker.parse(mSchemaText);
    }

    /*
     * return the record for set a `field` and set a `value` to read original
     * data format.
     */
    public Record getRecord() {
        // Builds a new Record each call; without schema text the exception is printed and null is
        // returned.
        try {
            if (mSchemaText.length() < 1)
                throw new Exception(
                        "SchemaText is not set. set schema text before call");
            Record record = new Record(RecordSchemaMaker.parse(mSchemaText));
            return record;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
