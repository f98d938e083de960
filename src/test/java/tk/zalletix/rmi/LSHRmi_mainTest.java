/*
 * Starts the LSH server once through LSHRmi_main.main with host "localhost" and fetches its remote
 * stub from the RMI registry. It then checks getSimilarName, which maps each matched name to a
 * list of entity ids; the two-argument form keeps only entities of one NE type.
 */
package tk.zalletix.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import java.rmi.registry.LocateRegistry;

import org.junit.BeforeClass;
import org.junit.Test;

/** The only test class that starts the LSH server (port 52378) in the test JVM. */
public class LSHRmi_mainTest {

	private static LSHServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		LSHRmi_main.main(new String[] { "localhost" });
		// The bound name is "LSHServer_" followed by the host passed to main, and the test assumes
		// main has bound it by the time it returns.
		server = (LSHServer) LocateRegistry.getRegistry("localhost", 52378).lookup("LSHServer_localhost");
	}

	@Test
	public void similarNamesOverRmi() throws Exception {
		// The query misses a letter, yet the key is the matched name "Larry Page" and not the
		// query.
		Map<String, List<String>> names = server.getSimilarName("Larry Pag");
		assertEquals(Arrays.asList("Larry_Page"), names.get("Larry Page"));
		// The PERSON filter changes nothing here, while LOCATION leaves no entity, so the name
		// drops out and the map is empty.
		assertEquals(names, server.getSimilarName("Larry Pag", "PERSON"));
		assertTrue(server.getSimilarName("Larry Pag", "LOCATION").isEmpty());
		// Text with no similar name gives an empty map, not null.
		assertTrue(server.getSimilarName("Qwxz Zzkv").isEmpty());
	}

	@Test
	public void typeFilterKeepsOnlyEntitiesOfTheType() throws Exception {
		// Paris may be the city or Paris Hilton; Apple has no NE type, Apple_Inc. is an organisation
		assertEquals(new HashSet<String>(Arrays.asList("Paris", "Paris_Hilton")),
				new HashSet<String>(server.getSimilarName("Paris").get("Paris")));
		assertEquals(Collections.singletonList("Paris"), server.getSimilarName("Paris", "LOCATION").get("Paris"));
		assertEquals(Collections.singletonList("Paris_Hilton"), server.getSimilarName("Paris", "PERSON").get("Paris"));
		Map<String, List<String>> orgs = server.getSimilarName("Apple", "ORGANIZATION");
		assertEquals(Collections.singletonList("Apple_Inc."), orgs.get("Apple"));
		// MISC gives an empty map even though "Apple" matches without a type.
		assertTrue(server.getSimilarName("Apple", "MISC").isEmpty());
	}
}
