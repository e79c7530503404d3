/*
 * RecordSchema builds a JDOM document with a root "record" element carrying a version attribute.
 * Its child "record-schema" holds one "field" element per added field, and its child "property"
 * holds named elements with attributes.
 */
package bririvio.queue;

import org.jdom.Document;
import org.jdom.Element;

import bririvio.util.Util;

/**
 * object to describe a record schema as an XML document
 */

public class RecordSchema  {
	Document doc;
	Element root = new Element("record"); 


	public  RecordSchema() {
		root.setAttribute("version","1.0");
		root.addContent(new Element("record-schema")); 
		root.addContent(new Element("property")); 
		doc = new Document(root);
	}
	/**
	 * clear schema field list 
	 */
	public void clearSchema() {
		try {
			// removeChild drops the first child with this name; the new empty one is appended, so
			// it now follows "property".
			root.removeChild("record-schema");
			Element e = new Element("record-schema");
			root.addContent(e);
		}catch (Exception e) {
			e.printStackTrace();
		} 
	}
	/**
	 * add schema field 
	 * @param name
	 * @param max_len
	 * @param data_type
	 */
	public void addField(String name, int max_len, String data_type) {
		Element e = new Element("field");
		e.setAttribute("name",name);
		e.setAttribute("length",""+max_len);
		e.setAttribute("type",data_type);
		root.getChild("record-schema").addContent(e); 
	}
	/**
	 * add property
	 */
	public void addProperty(String name, String attribute_name, String value) {
		// One element per name: a second call with the same name sets attributes on the same
		// element and replaces an attribute of the same name.
		Element e = root.getChild("property").getChild(name);
		if(e==null) {
			e = new Element(name);
			root.getChild("property").addContent(e); 
		}
		e.setAttribute(attribute_name,value);
	}
	
	/**
	 * get root element
	 * 
	 * @return
	 */

	public Element getRoot() {
		// Returns the live element, so changes made through it show up in the document.
		return root;
	}	
	
	/**
	 * get document
	 * @return
	 */
	public Document getDocument() {
		return doc;
	}
	
	/**
	 * Adds two fields, turns the document into text with RecordSchemaMaker.encode, logs it and
	 * passes it to RecordSchemaMaker.parse.
	 */
	public static void main(String[] args) {
		RecordSchema schema = new RecordSchema();
		
		schema.addField("SN",40,"varchar");
		schema.addField("TXT_TP",100,"varchar");

		String xml = RecordSchemaMaker.encode(schema.getDocument());
		Util.llog("{}",xml);
				
		RecordSchemaMaker.parse(xml);
	}

}
