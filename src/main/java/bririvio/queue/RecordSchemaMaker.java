package bririvio.queue;

import java.io.StringReader;
import java.util.ArrayList;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

import bririvio.util.Filex;

/**
 * RecordSchema 의 XML 과 Record 가 쓰는 schema 줄(name:TYPE:length) 사이를 변환한다.
 */
public class RecordSchemaMaker {

	/**
	 * /record/record-schema/field 마다 "name:TYPE:length" 한 줄. TYPE 은 대문자로 바꾼다.
	 * @return schema 줄 목록, 해석하지 못하면 null
	 */
	public static ArrayList<String> parse(String xml) {
		try {
			SAXBuilder builder = new SAXBuilder();
			// do not resolve external entities
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Element root = builder.build(new StringReader(xml)).getRootElement();
			ArrayList<String> lines = new ArrayList<String>();
			for(Object o : root.getChild("record-schema").getChildren("field")) {
				Element field = (Element) o;
				lines.add(field.getAttributeValue("name") + ":" + field.getAttributeValue("type").toUpperCase()
						+ ":" + field.getAttributeValue("length"));
			}
			return lines;
		} catch(Exception e) {
			return null;
		}
	}

	public static ArrayList<String> getSchema(String file) {
		return parse(Filex.getText(file));
	}

	public static String encode(Document doc) {
		return new XMLOutputter().outputString(doc);
	}
}
