/*
 * Writes an XML config to a temporary file and loads it through Config's static methods. It checks
 * path lookups, attribute and child values, repeated elements and element selection. It then
 * reloads after the file changes.
 */
package bririvio.config.xml;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {
	@TempDir
	Path dir;

	@Test
	void readsValuesFromTheFileAndReloads() throws Exception {
		Path file = dir.resolve("main.xml");
		Files.writeString(file, "<config><server port=\"8080\"><host>localhost</host><name></name></server>"
				+ "<service><name>sms</name><process>1</process></service>"
				+ "<service id=\"c\"><name>controller</name><process>2</process></service></config>");
		assertTrue(Config.addConfig(file.toString()) >= 0);
		assertEquals(file.toString(), Config.getConfigFile());
		assertEquals("localhost", Config.get("config/server", "host"));
		// The same value is expected with or without the leading root name "config" in the path.
		assertEquals("localhost", Config.get("server", "host"));
		// port is an attribute of server, not a child element, yet it is read by name like host.
		assertEquals(8080, Config.getInt("config/server", "port"));
		// An empty element gives "", while a path that does not exist gives null.
		assertEquals("", Config.get("config/server", "name"));
		assertNull(Config.get("config/nothing", "host"));
		assertEquals("localhost", Config.getMap("config/server").get("host"));
		ArrayList<HashMap<String, String>> services = Config.getArray("config", "service");
		// Both service elements come back in document order, so index 1 is the controller entry.
		assertEquals(2, services.size());
		assertEquals("controller", services.get(1).get("name"));
		// This selects the service whose name child equals controller and reads its process value.
		assertEquals("2", Config.getMap("config", "service", "name", "controller").get("process"));
		// This matches by the id attribute instead of a child's text.
		assertEquals("controller", Config.getElement("config/service", "id", "c").getChildText("name"));

		// The same path is rewritten with a different host, and reload must read the new content.
		Files.writeString(file, "<config><server><host>remote</host></server></config>");
		Config.reload();
		assertEquals("remote", Config.get("config/server", "host"));
	}
}
