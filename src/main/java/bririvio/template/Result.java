/*
 * Carries an operation outcome as a string code and description, plus a map of output values and a
 * list of clues. A new Result starts with the success code. isSuccess compares the current code
 * with the shared static R_SUCCESS. clear empties both collections and nulls the code, so a
 * cleared result is not successful.
 */
package bririvio.template;

import java.util.ArrayList;
import java.util.HashMap;

public class Result {
    /**
     * Static and non-final, so setSuccessValue changes it for every instance; isSuccess on
     * existing results then compares against the new value while their stored code stays the old
     * one.
     */
    public static String R_SUCCESS = "1000";
    public static String RD_SUCCESS = "success";
    String result = R_SUCCESS;
    String resultDesc = RD_SUCCESS;
    HashMap<String, Object> resultMap = new HashMap<>();
    ArrayList<Object> clues = new ArrayList<>();

    public void setSuccessValue(String v){
        R_SUCCESS = v;
    }
    public Result() {
    }
    public Result setResult(String code, String desc){
        setResult(code);
        setResultDesc(desc);
        return this;
    }
    public void setSuccess() {
        this.result = R_SUCCESS;
        this.resultDesc = RD_SUCCESS;
    }
    public boolean isSuccess(){
        return R_SUCCESS.equals(this.result);
    }
    public String getResult() {
        return result;
    }
    public void setResult(String result) {
        this.result = result;
    }
    public String getResultDesc() {
        return resultDesc;
    }
    public void setResultDesc(String resultDesc) {
        this.resultDesc = resultDesc;
    }
    public HashMap<String, Object> getResultMap() {
        return resultMap;
    }
    public void setResultMap(HashMap<String, Object> resultMap) {
        this.resultMap = resultMap;
    }
    public ArrayList<Object> getClues() {
        return clues;
    }
    public void setClues(ArrayList<Object> clues) {
        this.clues = clues;
    }
    public void put(String key, Object value){
        resultMap.put(key, value);
    }
    /**
     * Returns null both for a missing key and for a stored null, because calling toString on null
     * throws and the exception is caught.
     */
    public String getString(String key){
        try {
            return resultMap.get(key).toString();
        }catch(Exception e){
            return null;
        }
    }
    public Object get(String key){
        return resultMap.get(key);
    }
    public void addClue(Object clue){
        clues.add(clue);
    }
    public void clear(){
        setResult(null);
        setResultDesc(null);
        resultMap.clear();
        clues.clear();
    }
    public String toString(){
    	return String.format("result=%s, resultDesc=%s, %s",   getResult(), getResultDesc(), getResultMap());
    }
}
