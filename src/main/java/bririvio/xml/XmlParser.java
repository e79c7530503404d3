/*
 * Parses XML into a map from slash-joined element paths to trimmed text. parse decodes the bytes,
 * rewrites the declared encoding and calls parseXml. parseXml walks StAX events with a name stack:
 * a start element pushes, and an end element must match the top and pop. Each parse clears the
 * shared mHtXmlElements map and returns it, and get, getInt and show read it afterward. Failures
 * record a message through setErrMsg and return null.
 */
package bririvio.xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import bririvio.template.ErrorMsg;
import bririvio.util.Util;

public class XmlParser extends ErrorMsg{
	/**
	 * parseXml returns this same instance, so a later parse clears and refills a map that a caller
	 * may still hold.
	 */
	HashMap<String, String> mHtXmlElements = new HashMap<String, String>();
	XMLInputFactory m_xif = null;
	/**
	 * Group 1 keeps the declaration up to the quote that opens the encoding value, and the value
	 * after it is matched so it can be replaced. For example, encoding="euc-kr" becomes
	 * encoding="utf-8". Only a declaration at the very start of the text matches.
	 */
	static final String DECLARED_ENCODING = "^(<\\?xml[^>]*encoding\\s*=\\s*[\"'])[^\"']*";
	public XmlParser(){
		try{
			m_xif = XMLInputFactory.newInstance();
			// Entity references are expanded in place, external entities are not loaded, and
			// adjacent text is merged into one character event.
			m_xif.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, true);
			m_xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			m_xif.setProperty(XMLInputFactory.IS_COALESCING, true);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public String get(String field){
		// A missing path reads as an empty string, never null.
		return mHtXmlElements.get(field)==null ? "" : mHtXmlElements.get(field);
	}
	public int getInt(String field){
		return Util.atoi(get(field));
	}
	public void pushElementStack(List<String> ele_list, String value){
		if(ele_list==null) return ;
		ele_list.add(value);
	}
	public boolean popElementStack(List<String> ele_list, String value){
		// Fails when the stack is empty or its top differs from the closing name. With stack [a,
		// b], closing b leaves [a]; closing c leaves the stack as it was and fails.
		if(ele_list.size() < 1){
			setErrMsg("Element=["+ value +"] is not pair.");
			return false;
		}
		int idx = ele_list.size() - 1;
		String str = ele_list.get(idx);
		if(str.equals(value)){
			ele_list.remove(idx);
			return true;
		}else{
			setErrMsg("Element=["+ value +"] is not pair.");
			return false;
		}
	}
	public String getElementPath(List<String> ele_list){
		String r_str = "";
		// For example, [a, b] gives "/a/b", and an empty list gives "".
		for(int i=0; i<ele_list.size(); i++){
			r_str += "/" + ele_list.get(i);
		}
		return r_str;
	}
	public HashMap<String, String> parseXml(InputStream is){
		boolean b_res = false;
		XMLStreamReader xmlr = null;
		ArrayList<String> ele_list = new ArrayList<String>();
		int event_type = 0;
		mHtXmlElements.clear();
		ele_list.clear();
		try{
			xmlr = m_xif.createXMLStreamReader(is);
			event_type = xmlr.getEventType(); 
			String cur_ele_name = "";
			String cur_path = "";
			String cur_text = "";
			while(xmlr.hasNext()){
				event_type = xmlr.next();
				if(xmlr.isStartElement()){
					cur_ele_name = xmlr.getLocalName();
					this.pushElementStack(ele_list, cur_ele_name);
				}else if(xmlr.isCharacters()){
					// Whitespace between tags also records its path, trimmed to "". A later text
					// event at the same path overwrites an earlier one, so <a> <b>x</b></a> ends
					// with /a="" and /a/b=x.
					cur_path = this.getElementPath(ele_list);
					cur_text = xmlr.getText().trim();
					mHtXmlElements.put(cur_path, cur_text);
				}else if(xmlr.isEndElement()){
					b_res = this.popElementStack(ele_list, xmlr.getLocalName());
					if(b_res==false) return null;
				}
			}
		}catch(Exception e){
			this.setErrMsg(e.getMessage());
			return null;
		}finally{
			try{ if(xmlr != null) xmlr.close(); }catch(Exception e){}
		}
		return mHtXmlElements;
	}
	public void show(){
		Iterator<Map.Entry<String, String>> en = mHtXmlElements.entrySet().iterator();
		while(en.hasNext()){
			Map.Entry<String, String> entry = en.next();
			// Entries come from a HashMap, so they print in no fixed order.
			System.out.println("("+ entry.getKey()+ ")==>(" + entry.getValue()+ ")");
		}
	}
	public HashMap<String, String> parse(byte[] buff, int offset, int length){
		mHtXmlElements.clear();
		String xml = null;
		// decode as euc-kr first, falling back to the platform default charset. The text is handed
		// on as utf-8, so an encoding named in the XML declaration is changed to utf-8.
		try{
			xml = new String(buff, offset, length, "euc-kr");
			return parseXml(new ByteArrayInputStream(xml.replaceFirst(DECLARED_ENCODING, "$1utf-8").getBytes("utf-8")));
		}catch(Exception e){
			try{
				xml = new String(buff, offset, length);
				return parseXml(new ByteArrayInputStream(xml.replaceFirst(DECLARED_ENCODING, "$1utf-8").getBytes("utf-8")));
			}catch(Exception e2){
				this.setErrMsg("{} err=[{}]", Util.getExceptionHint(e2), e2);
				return null;
			}
		}
	}
}
