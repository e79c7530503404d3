/*
 * Checks FileQue, a file queue whose records can follow a field schema, together with Record and
 * RecordBlueprint, which encode and decode those records. The tests push encoded rows, close,
 * relaunch from the same directory and confirm that order, count and the stored schema survive.
 * They also cover a full queue without auto increment, growth after the read position has moved,
 * and shrink.
 */
package bririvio.queue;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileQueTest {
	@TempDir
	java.nio.file.Path dir;

	/**
	 * Builds the eight-field schema in RecordSchema and turns it into text through
	 * RecordSchemaMaker.encode; fixed-width types are given size 0 here.
	 */
	static String schemaXml() {
		RecordSchema schema = new RecordSchema();
		schema.addField("NAME", 12, "varchar");
		schema.addField("CODE", 4, "char");
		schema.addField("FLAG", 1, "byte");
		schema.addField("NO", 0, "int");
		schema.addField("TOTAL", 0, "long");
		schema.addField("RATE", 0, "float");
		schema.addField("AMOUNT", 0, "double");
		schema.addField("SENT", 0, "date");
		return RecordSchemaMaker.encode(schema.getDocument());
	}

	/**
	 * Every value is a string, so decode must give back the same text; for example, AMOUNT for row
	 * 3 is "3.25".
	 */
	static Map<String, String> row(int i) {
		Map<String, String> m = new HashMap<String, String>();
		m.put("NAME", "name" + i);
		m.put("CODE", "C" + i);
		m.put("FLAG", "Y");
		m.put("NO", "" + i);
		m.put("TOTAL", "" + (10000000000L + i));
		m.put("RATE", "1.5");
		m.put("AMOUNT", "" + (i + 0.25));
		m.put("SENT", "1700000000000");
		return m;
	}

	@Test
	void schemaQueueKeepsOrderAndSchemaAcrossRelaunchAndGrowth() {
		FileQue fq = new FileQue(dir.toString(), "rec");
		assertEquals(0, fq.setSchemaWithText(schemaXml()));
		fq.setEnlargeNum(4);
		assertTrue(fq.launch2FileSystem(), fq.getErrMsg());
		Record record = fq.getRecord();
		for (int i = 0; i < 6; i++) assertEquals(1, fq.push(record.encode(row(i))));
		fq.close();

		FileQue again = new FileQue(dir.toString(), "rec");
		assertTrue(again.launch2FileSystem(), again.getErrMsg());
		// The schema text is read back from the queue files, since it is not set again on this
		// instance.
		assertEquals(schemaXml(), again.getSchemaAsText());
		// getSchema lists each field as TITLE:TYPE:SIZE with the type upper-cased.
		assertEquals(List.of("NAME:VARCHAR:12", "CODE:CHAR:4", "FLAG:BYTE:1", "NO:INT:0", "TOTAL:LONG:0", "RATE:FLOAT:0",
				"AMOUNT:DOUBLE:0", "SENT:DATE:0"), again.getSchema());
		assertEquals(6, again.count());
		Record decoder = again.getRecord();
		byte[] buff = new byte[again.getRecordSize()];
		for (int i = 0; i < 6; i++) {
			assertEquals(1, again.pop(buff));
			assertEquals(row(i), decoder.decode(buff, new HashMap<String, String>()));
		}
		assertEquals(0, again.pop(buff));
		again.close();
	}

	@Test
	void recordTypedAccessorsAndTime14() {
		Record record = new Record(RecordSchemaMaker.parse(schemaXml()));
		// VARCHAR and CHAR take their declared widths of 12 and 4, then byte 1, int 4, long 8,
		// float 4, double 8 and date 8, for 49 bytes in all.
		assertEquals(12 + 4 + 1 + 4 + 8 + 4 + 8 + 8, record.recordSize());
		record.setString("NAME", "a name longer than twelve");
		record.setInt("NO", 7);
		record.setDouble("AMOUNT", 2.5);
		record.setTime14("SENT", "20260102030405");
		// Index 5 is RATE, the sixth field counting from 0.
		record.setFloat(5, 0.5f);
		// The 25-character value is cut to fit the 12-byte NAME field.
		assertEquals("a name longe", record.getString("NAME"));
		assertEquals(7, record.getInt("NO"));
		assertEquals(2.5, record.getDouble("AMOUNT"));
		assertEquals(0.5f, record.getFloat(5));
		assertEquals("20260102030405", record.decode14().get("SENT"));
		Record copy = new Record(record.getRecordBlueprint());
		assertNotNull(copy.encode14(record.decode14()));
		assertEquals(record.decode(), copy.decode());
		assertNull(RecordSchemaMaker.parse("<record><broken></record>"));

		// a second schema replaces the first
		RecordBlueprint blueprint = new RecordBlueprint();
		assertEquals(0, blueprint.updateWithSchemaText(new java.util.ArrayList<String>(java.util.List.of("A:CHAR:4", "B:INT:4"))));
		assertEquals(0, blueprint.updateWithSchemaText(new java.util.ArrayList<String>(java.util.List.of("C:INT:4"))));
		assertEquals(1, blueprint.fieldCount());
		assertEquals("C", blueprint.title(blueprint.getIndexWithTitle("C")));
		assertEquals(-1, blueprint.getIndexWithTitle("A"));
	}

	@Test
	void fullQueueWithoutAutoIncrementAndGrowthAfterWrap() {
		FileQue fixed = new FileQue(dir.toString(), "fixed", 8);
		fixed.setEnlargeNum(4);
		fixed.autoIncrement(false);
		assertTrue(fixed.launch2FileSystem());
		for (int i = 0; i < 3; i++) assertEquals(1, fixed.pushString("f" + i));
		// With autoIncrement off the queue does not grow, so the fourth push reports E_QUEUE_FULL.
		assertEquals(FileQue.E_QUEUE_FULL, fixed.pushString("f3"));
		fixed.close();

		FileQue fq = new FileQue(dir.toString(), "wrap", 8);
		fq.setEnlargeNum(4);
		assertTrue(fq.launch2FileSystem());
		for (String s : new String[] {"a", "b", "c"}) fq.pushString(s);
		assertEquals("a", fq.popString());
		assertEquals("b", fq.popString());
		// a and b were popped, so the read position has moved; holding c through g still makes the
		// queue grow, and its total reaches 8.
		for (String s : new String[] {"d", "e", "f", "g"}) assertEquals(1, fq.pushString(s));
		assertEquals(8, fq.getTotal());
		for (String s : new String[] {"c", "d", "e", "f", "g"}) assertEquals(s, fq.popString());
		fq.close();
	}

	@Test
	void shrinkKeepsTheRecords() {
		FileQue fq = new FileQue(dir.toString(), "shrink");
		fq.setSchemaWithText(schemaXml());
		fq.setEnlargeNum(4);
		assertTrue(fq.launch2FileSystem());
		Record record = fq.getRecord();
		for (int i = 0; i < 10; i++) fq.push(record.encode(row(i)));
		byte[] buff = new byte[fq.getRecordSize()];
		for (int i = 0; i < 7; i++) fq.pop(buff);
		// Ten records with growth steps of four leave 12 slots. After seven pops three records
		// remain, and shrink(4) brings the total down to 4 while keeping the schema and those
		// three records.
		assertEquals(12, fq.getTotal());
		assertTrue(fq.shrink(4), fq.getErrMsg());
		assertEquals(4, fq.getTotal());
		assertEquals(schemaXml(), fq.getSchemaAsText());
		for (int i = 7; i < 10; i++) {
			assertEquals(1, fq.pop(buff));
			assertEquals("name" + i, record.decode(buff, new HashMap<String, String>()).get("NAME"));
		}
		fq.close();
	}
}
