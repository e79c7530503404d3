/*
 * Keeps a process-wide table of parsed XML configurations, each a Conf keyed by name, with main as
 * the default key. addConfig records the file and loads it. After that, the static getters fetch
 * the main Conf and delegate to it, logging a hint and returning null when main was never loaded
 * successfully.
 */
package bririvio.config.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.jdom.Element;

import bririvio.util.Util;

/**
 * Configuration 읽기 설명 
 * org.jdom 으로 읽어낸 XML 설정(Conf)을 키별로 보관하고           		<br>
 * 기본(main) 설정에서 원하는 키값을 찾아서 값을 읽어낸다.
 */
public class Config {
	static String mainConfigName = "main";
	/**
	 * Holds only Conf objects whose first load succeeded; configFiles can also hold a path whose
	 * load failed, since addConfig stores it before loading.
	 */
	static Hashtable<String, Conf> htConfig = new Hashtable<String, Conf>();
	static Hashtable<String, String> configFiles = new Hashtable<String, String> ();
	public static int addConfig(String key, String file) {
		// prepare to reload
		configFiles.put(key, file);
		return reload(key, file);
	}
	
	public static int addConfig(String file) {
		return addConfig(mainConfigName, file);
	}
	
	/**
	 * An existing Conf is reloaded in place and its own result (0 or -1) is returned; a new Conf
	 * is stored only if parsing succeeds, giving 1, so callers can tell a first load from a
	 * reload.
	 */
	static synchronized int reload(String key, String file) {
		Conf config = htConfig.get(key);
			if (config != null) {
				return config.reload(file);
			} 

			config = new Conf() ;
			int n_res = config.reload(file);
			if (n_res < 0)
				return -1;
			// 최초로드	
			htConfig.put(key, config);
			configFiles.put(key, file); 
			return 1 ;
		}
	
	/**
	 * The reload result is ignored and 0 is always returned; the Conf rereads the path it last
	 * loaded.
	 */
	public static int reload() {
		Conf config = htConfig.get(mainConfigName);
		if (config != null) {
			config.reload();
		} 

		return 0 ;
	}
	
	public static String getConfigFile() {
		return configFiles.get(mainConfigName);
	}
	
	public static String getConfigFile(String key) {
		return configFiles.get(key);
	}
	
	public static int reload(String key) {
		Conf config = htConfig.get(key);
		if (config != null) {
			config.reload();
		} 
		return 0 ;
	}
	
	public static Conf getConfig(String key) {
		Conf conf = htConfig.get(key);
		if (conf == null) {
			Util.llog("can't find config. key=[{}]", key);
			Util.llog("you can add config using addConfig method at first.");
			return null;
		}
		return conf;
	}

	public static Element getElement(String url) {
		Conf conf = getConfig(mainConfigName);
		if (conf == null) return null;
		return conf.getElement(url);
	}

	public static Element getElement(String url, String attribute, String value) {
		Conf conf = getConfig(mainConfigName);
		if (conf == null) return null;
		return conf.getElement(url, attribute, value);
	}
	
	/**
	 * Returns null when main is not loaded or the path is not found, and an empty string when the
	 * element exists but has neither a non-empty child text nor an attribute named key.
	 */
	public static String get(String url, String key)	{
		Conf conf = getConfig(mainConfigName);
		if (conf == null) return null;
		return conf.get(url, key);
	}
	
	public static int getInt(String url, String key)	{
		return Util.atoi(get(url, key));
	}
		
	public static HashMap<String, String> getMap(String url) {
		Conf conf = getConfig(mainConfigName);
		if (conf == null) return null;
		return conf.getMap(url);
	}
	
	public static HashMap<String, String> getMap(String url, String element_name, String lookup_key, String lookup_val) {
		Conf conf = getConfig(mainConfigName);
		if (conf == null) return null;
		return conf.getMap(url, element_name, lookup_key, lookup_val) ;
	}
	
	public static ArrayList<HashMap<String, String>> getArray(String url, String key) {
		Conf conf = getConfig(mainConfigName);
		if (conf == null) return null;
		return conf.getArray(url, key) ;
	}
}
