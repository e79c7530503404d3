/*
 * Parses a CREATE TABLE statement into Field objects and a property table. CREATE splits the text
 * into the parenthesised field list and the trailing words. FIELD then parses each comma-separated
 * definition, and the trailing words become key-value properties with upper-cased keys. Results
 * stay on the instance until the next parse call resets them.
 */
package bririvio.db;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import bririvio.db.element.Field;
import bririvio.template.ErrorMsg;

/**
 * YLDB 생성 query 를 해석한다.
 * <pre>
 * CREATE TABLE ( NAME TYPE[(n)] [CACHE], ... ) KEY value ... ;
 * ex) CREATE TABLE ( ID VARCHAR(20) CACHE, COUNT INT ) INITIAL_SIZE 10000 ;
 * </pre>
 */
public class YLDBCreateParser extends ErrorMsg {
	/**
	 * The greedy group 1 runs to the last closing parenthesis, and group 2 may hold no
	 * parentheses; so "( A INT ) INITIAL_SIZE 5 ;" gives group 2 " INITIAL_SIZE 5 ".
	 */
	static Pattern CREATE = Pattern.compile("(?is)\\s*CREATE\\s+TABLE\\s*\\((.*)\\)([^()]*?);?\\s*");
	static Pattern FIELD = Pattern.compile("(?is)\\s*(\\w+)\\s+(\\w+)\\s*(?:\\(\\s*(\\d+)\\s*\\))?\\s*(CACHE)?\\s*");

	ArrayList<Field> fields = new ArrayList<Field>();
	Hashtable<String, String> properties = new Hashtable<String, String>();

	/**
	 * @return 0 성공, -1 형식 오류, -2 잘못된 필드
	 */
	public int parse(String query) {
		fields = new ArrayList<Field>();
		properties.clear();
		Matcher m = query == null ? null : CREATE.matcher(query);
		if(m == null || !m.matches()) {
			setErrMsg("invalid create query=[{}]", query);
			return -1;
		}
		for(String def : m.group(1).split(",")) {
			Matcher f = FIELD.matcher(def);
			Field field = new Field();
			// The type is upper-cased before Field.set, and group 3 is null when no "(n)" follows
			// the type. The first bad definition ends parsing with -2, keeping the fields already
			// added.
			if(!f.matches() || field.set(f.group(1), f.group(2).toUpperCase(), f.group(3)) < 0) {
				setErrMsg("invalid field=[{}]", def.trim());
				return -2;
			}
			field.setIsCache(f.group(4) != null);
			fields.add(field);
		}
		// Words pair up as key then value; an odd trailing word is dropped, and an empty tail
		// splits to a single "" that adds nothing. Example: "INITIAL_SIZE 20" stores
		// INITIAL_SIZE=20.
		String[] arrs = m.group(2).trim().split("\\s+");
		for(int i = 0; i + 1 < arrs.length; i += 2) {
			properties.put(arrs[i].toUpperCase(), arrs[i + 1]);
		}
		return 0;
	}

	public ArrayList<Field> getFields() {
		return fields;
	}

	public String getProperty(String key) {
		return properties.get(key);
	}
}
