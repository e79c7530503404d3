package bririvio.config.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import bririvio.mime.MimeMap;
import bririvio.template.ErrorMsg;
import bririvio.util.Filex;
import bririvio.util.Util;

/**
 * <pre>
 * Configuration 읽기 설명
 * 		   org.jdom 컴포넌트를 사용하여 XML 파일(또는 리소스)을 읽어 루트 element 를 보관한다.
 * 		   그 이후는 슬래시로 구분한 태그 경로를 따라 element 를 찾아서 원하는 키값을 읽어낸다.
 * </pre>
 */
public class Conf extends ErrorMsg {
	SAXBuilder builder = null;
	Element root = null;
	String file = null; 
	public static String URL_SEPARATOR = "/";
	/**
	 * Rereads the path given to the last reload(String), including one whose load failed.
	 */
	public int reload() {
		return reload(file);
	}
	
	public int reload(String resource_url) {
		file = resource_url;
		try {
			// A path that is not a file is looked up as a classpath resource through MimeMap's
			// class. A missing resource gives a null stream, the parse fails, and the result is
			// -1.
			if (Filex.isFile(resource_url)) {
				return reload(new FileInputStream(new File(resource_url)));
			} else {
				return reload(MimeMap.class.getResourceAsStream(resource_url));
			}
		} catch(Exception e) {
			setErrMsg(e);
			return -1;
		}
	}
	
	int reload(InputStream is) {
		try {
			// Turning off external entities keeps the parser from reading files or URLs named
			// inside the document.
			this.builder = new SAXBuilder();
			// do not resolve external entities
			this.builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			this.builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = this.builder.build(is);
			// root is replaced only after a full parse, so a failed reload keeps the previous
			// document.
			root = doc.getRootElement();
			
			return 0;
		} catch(Exception e) {
			e.printStackTrace();
			setErrMsg(e.toString());
			return -1;
		} finally {
			try { if (is != null) is.close(); } catch(Exception e) {}
		}
	}
	
	/**
	 * default url is childe element name
	 */
	Element findElement(String url) {
		// Requires a loaded document. A leading root name is optional: with root config,
		// config/server and server both resolve to the same element. Each step takes the first
		// child of that name, and the root name alone returns root.
		String[] arr_url = url.split(URL_SEPARATOR);
		Element dest_node = root;
		Element found_node = null;
		int pos = 0;
		// if first val is root name , ignore it  
		if (root.getName().equals(arr_url[0])) {
			dest_node = root;
			found_node = root;	
			pos++;
		}
		for ( ; pos < arr_url.length; pos++) {
			found_node = dest_node.getChild(arr_url[pos]);
			if (found_node == null) {
				return null;
			}
			dest_node = found_node;
		}
		return found_node;
	}
	
	/**
	 * default url is childe element name
	 */
	Element findElement(String url, String attribute, String value) {
		// At each level the first child whose attribute equals value becomes the next parent, and
		// a null value never matches. If none matches, the search stays at the same parent and the
		// last child examined is returned.
		String[] arr_url = url.split(URL_SEPARATOR);
		Element dest_node = root;
		Element found_node = null;
		List<Element> list = null;
		int pos = 0;
		// if first val is root name , ignore it  
		if (root.getName().equals(arr_url[0])) {
			dest_node = root;
			found_node = root;	
			pos++;
		}
		
		String v = "";
		for ( ; pos < arr_url.length; pos++) {
			list = dest_node.getChildren(arr_url[pos]) ;

			for (int i = 0; i < list.size(); i ++) {
				found_node = list.get(i);
				if (found_node == null) {
					return null;
				}
				v = found_node.getAttributeValue(attribute) ;
				if (value != null && value.equals(v)) {
					dest_node= found_node;
					break;
				}
			}
		}
		return found_node;
	}
	
	public int getInt(String url, String key)	{
		return Util.atoi(get(url, key));
	}
	
	public Element getElement(String url) {
		return findElement(url);
	}
	
	public Element getElement(String url, String attribute, String value) {
		return findElement(url, attribute, value);
	}
	
	/**
	 * 아래 구조에서 Address 를 가져오려면
	 * get(config/server/PushReceiver, Address)
	 * url = tag path, use slash between tags
	 * key = who get it. you can access both of child text and attribute
	 * <pre>
	 <config>
	  <common>
	   <configName>main</configName>
	  </common>
	  <server>
	   <PushReceiver>
	    <Address>localhost</Address>
	   </PushReceiver>
	  </server>
	 </config>	 
	 </pre>
	url = config/server/PushReceiver	 
	key = Address
	*/
	public String get(String url, String key)	{
		// A missing path gives null, and a missing or empty key gives an empty string. Child text
		// wins over an attribute of the same name; empty child text falls through to the
		// attribute.
		Element found_node = findElement(url) ;
		if (found_node == null) {
			return null;
		}
		
		// search in the child text
		String res = found_node.getChildText(key) ;
		if (res != null && res.length() > 0) {
			return res;
		}
		
		// search in the attribute
		res = found_node.getAttributeValue(key) ;
		if (res != null && res.length() > 0) {
			return res;
		}
		
		// nothing 
		return "";
	}
	
	/**
	 * 아래 구조에서 server 를 가져와서 맵으로 변환해준다.
	 * getMap(config/server)
	 * url = tag path, use slash between tags
	 * <pre>
	 <config>
	  <common>
	   <configName>main</configName>
	  </common>
	  <server>
	   <PushReceiver>
	    <Address>localhost</Address>
	   </PushReceiver>
	  </server>
	 </config>	 
	 </pre>
	*/
	public HashMap<String, String> getMap(String url) {
		Element found_node = findElement(url);
		if (found_node == null) {
			return null;
		}
		return convertMap(found_node);
	}
	
	/**
	 * 아래 구조에서 key 이름을 가진 하위 항목마다 맵을 생성하여 리스트로 가져온다.
	 * getArray(config, server)
	 * url = tag path, use slash between tags
	 * key = tag name
	 * <pre>
	 <config>
	  <common>
	   <configName>main</configName>
	  </common>
	  <server>
	   <PushReceiver>
	    <Address>localhost</Address>
	   </PushReceiver>
	  </server>
	 </config>	 
	 </pre>
	 @param url config path. ex) config 
	 @param key tag name to find in. ex) server
	*/
	public ArrayList<HashMap<String, String>> getArray(String url, String key) {
		Element found_node = findElement(url);
		if (found_node == null) {
			return null;
		}
		
		ArrayList<HashMap<String, String>> res_list = new ArrayList<HashMap<String, String>>();
		// An empty list means the path exists but has no key children; null means the path is
		// missing.
		List<Element> list = found_node.getChildren(key) ;
		for (int i = 0; i < list.size(); i ++) {
			res_list.add(convertMap(list.get(i)));
		}
		return res_list;
	}
	
	
	/**
	 * 적용하려는 문서는 다음과 같다. 
	 * element_name= service 이다. 이때 이름이 sms 인 항목의 하위 객체로 된 해시맵을 돌려받는다.
	 * getMap(config, service, name, sms);
	 * url = tag path, use slash between tags
	 * @param url config path. ex) config
	 * @param element_name tag name to find. ex) service
	 * @param lookup_key tag name of element_name. ex) name
	 * @param lookup_val value of lookup_key. ex) sms
	 * 
	<config>
	  <common>
	      <configName>main</configName>
	  </common>
	  <service>
	      <name>sms</name>
	      <process>1</process>
	  </service>
	  <controller>
	      <name>main</name>
	  </controller>
	  
	  <service>
	      <name>controller</name>
	      <process>1</process>
	  </service>
	 </config>
	*/
	public HashMap<String, String> getMap(String url, String element_name, String lookup_key, String lookup_val) {
		Element found_node = findElement(url);
		if (found_node == null) {
			return null;
		}
		
		HashMap<String, String> map = null;
		List<Element> list = found_node.getChildren(element_name) ;
		for (int i = 0; i < list.size(); i ++) {
			map = convertMap(list.get(i));
			// lookup_val must not be null. The first matching child wins.
			if (lookup_val.equals( map.get(lookup_key))) {
				return map;
			}
		}
		return null;
	}
	
	/**
	 * element 의 자식요소와 속성을 맵으로 변환하여 돌려준다.
	*/
	HashMap<String, String> convertMap(Element e) {
		// Only direct children and attributes are copied. A later child overwrites an earlier one
		// of the same name, and an attribute overwrites a child: <s id="a"><id>b</id></s> gives
		// {id=a}.
		HashMap<String, String> map = new HashMap<String, String>();
		@SuppressWarnings("unchecked")
		
		List<Element> vars = e.getChildren();
		for (Element ee : vars) {
			map.put(ee.getName(), ee.getText());
		}
		@SuppressWarnings("unchecked")
		List<Attribute> attrs = e.getAttributes();
		for (Attribute ee : attrs) {
			map.put(ee.getName(), ee.getValue());
			
		}
		return map;
	}
	
	public static void main(String args[]) {
		try {
			Conf conf = new Conf() ;
			// the config file to read is the first argument
			if (conf.reload(args[0]) < 0) {
				Util.llog(conf.getErrMsg());
				return;
			}
			Util.llog(conf.get("config/PushReceiver", "Address"));
			Util.llog(conf.get("config/common", "logPath"));
			// test case 1
			ArrayList<HashMap<String, String>> list = conf.getArray("config", "service");
			for (HashMap<String, String> m:list)
				Util.llog(m);
			// test case 2
			Util.llog(conf.getMap("config", "service", "name", "sms"));

		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
