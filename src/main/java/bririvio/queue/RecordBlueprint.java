/*
 * RecordBlueprint works out the byte layout of a record: an ordered list of Fields, each given an
 * offset equal to the sum of the lengths before it, the total recordSize, and a map from title to
 * index. It is built from schema lines in title:type:length form or from a ready Field list.
 * Record then reads the type code, offset, length and title of each field by index.
 */
package bririvio.queue;

import java.util.ArrayList;
import java.util.HashMap;

import bririvio.db.element.Field;
import bririvio.template.ErrorMsg;
import bririvio.util.SpeedGun;
import bririvio.util.Util;

public class RecordBlueprint extends ErrorMsg {
	/**
	 * If two fields share a title, the later index overwrites the earlier one, so title lookups
	 * reach the last of them.
	 */
	HashMap<String,Integer>	posOfTitle		= new HashMap<String,Integer>();
	int							recordSize		= 0;
	ArrayList<Field> fields = new ArrayList<Field>();
	public static final boolean MAPPING = true;
	public static final boolean NO_MAPPING = false;
	
	ArrayList<String>		schemaText		= null;
	
	public Field getField(int idx) {
		return fields.get(idx);
	}
	public ArrayList<Field> getFields() {
		return fields;
	}
	public int fieldCount() {
		return fields.size();
	}
	public Integer posOfTitle(String key) {
		return posOfTitle.get(key);
	}
	public int dataType(int idx) {
		return fields.get(idx).getDataType();
	}
	public int offset(int idx) {
		return fields.get(idx).getOffset();
	}
	public int length(int idx) {
		return fields.get(idx).getLen();
	}
	public String title(int idx) {
		return fields.get(idx).getTitle();
	}
	/**
	 * Adopts the caller's list itself and sets offsets on the caller's Field objects. It returns 1
	 * on success, where updateWithSchemaText returns 0, and -1 if an exception is caught.
	 */
	public int updateWithFields(ArrayList<Field> fields) {
		try {
			this.fields = fields;
			int offset = 0;
			for(int i=0;i<fields.size();i++){
				Field field = fields.get(i);
				field.setOffset(offset);
				offset +=field.getLen();
				posOfTitle.put(field.getTitle(), i);
			}
			recordSize = offset;
			return 1;
		}catch (Exception e) {
			e.printStackTrace();
		}

		return -1;
	}
	/**
	 * Fields with lengths 20, 10 and 100 get offsets 0, 20 and 30 and recordSize 130. Returns -1
	 * for null text, for a line that Util.explode on ":" does not split into three parts, or when
	 * Field.set returns a negative value. It stops at the first bad line, and recordSize is
	 * updated only after every line has been read.
	 */
	public int updateWithSchemaText(ArrayList<String> schem_text) {
		this.schemaText = schem_text;

		if(schemaText==null) return -1;
		// a new layout replaces the fields and titles of an earlier one
		fields = new ArrayList<Field>();
		posOfTitle.clear();

		String[] arrs = null;
		Field field= null;
		int offset = 0;
		for(int i=0;i<schemaText.size();i++) {
			arrs = Util.explode(schemaText.get(i), ":");
			if(arrs.length !=3) {
				Util.llog("schema has invalid format. this=["+schemaText.get(i)+"]");
				return -1;
			}
			for(int j=0;j<arrs.length; j++) {
				arrs[j] = arrs[j].trim();
			}
			field = new Field();
			if(field.set(arrs[0], arrs[1], arrs[2]) < 0 ) return -1;

			posOfTitle.put(field.getTitle(), i);
			field.setOffset(offset);
			offset +=field.getLen();
			
			fields.add(field);
		}
		recordSize = offset;
		return 0;
	}
	

	public String getStructureInfo() {
		String str = "";
		str += "Record size is " + recordSize+ Util.getLineSeparator();
		for(int i=0;i<fields.size(); i++) {
			str += fields.get(i)+ Util.getLineSeparator();
		}
		
		return str;
	}

	public int recordSize() {
		return recordSize;
	}

	
	/**
	 * get field position with title
	 * @param key
	 * @return
	 */
	public int getIndexWithTitle(String key) {
		Integer idx = posOfTitle.get(key);
		if(idx==null){
			return -1;
		}
		return idx.intValue();
	}

	
	/**
	 * Prints the layout computed for a sample schema and the elapsed time.
	 */
	public static void main(String args[]){
		SpeedGun sg = new SpeedGun();
		ArrayList<String> schema = new ArrayList<String>();
		schema.add("A1:VARCHAR:20");
		schema.add("A2:CHAR:10");
		schema.add("A3:CHAR:100");
		schema.add("I1:INT:0");
		schema.add("A4:CHAR:24");
		schema.add("I2:INT:4");
		schema.add("A5:CHAR:1");
		schema.add("D1:DATE:8");
		
		RecordBlueprint record = new RecordBlueprint();
		record.updateWithSchemaText(schema);
		Util.llog(record.getStructureInfo());
        
        Util.llog("time="+sg.getElapsedTime());
	}
}
