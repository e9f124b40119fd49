/*
 * Exercises SympaWrapper end to end against a live server. The component instance is shared by all
 * tests and re-initialized before each one, because some tests leave it with a bad password, URL
 * or defaults. The @Order tests build on each other: create the list, read it, subscribe USER,
 * check membership, then unsubscribe. Tests without @Order run after them under JUnit's
 * order-annotation orderer.
 */
package org.ow2.sympa;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.xwiki.component.embed.EmbeddableComponentManager;

/*
 * Runs the jobs against the local Sympa server started by scripts/start-sympa.sh.
 * The list jobs run in order on one list, named anew each run.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class SympaWrapperTest {
	private static final String URL = "http://localhost:8787/sympasoap";
	private static final String LISTMASTER = "listmaster@example.org";
	private static final String USER = "bob@example.com";
	/**
	 * The timestamp suffix keeps createList from colliding with lists left by earlier runs, since
	 * no test deletes the list.
	 */
	private static final String LIST = "test" + System.currentTimeMillis();

	private static SympaWrapper sympa;

	@BeforeAll
	static void getComponent() throws Exception {
		EmbeddableComponentManager cm = new EmbeddableComponentManager();
		cm.initialize(SympaWrapperTest.class.getClassLoader());
		sympa = cm.getInstance(SympaWrapper.class);
	}

	@BeforeEach
	void init() {
		// Restores valid settings before every test, undoing what wrongAppPassword, failedCall or
		// initWithDefaults set.
		Map result = sympa.init(params("sympaSoapUrl", URL, "trustedApp", "xwiki", "appPassword",
				sympa.encrypt("xwikipass")));
		assertEquals("Initialisation done.", result.get("result"));
	}

	/**
	 * Takes alternating keys and values: params("a", "1", "b", "2") gives {a=1, b=2}, and params()
	 * gives an empty map; an odd count throws ArrayIndexOutOfBoundsException.
	 */
	private static Map params(String... keysAndValues) {
		Map params = new HashMap();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			params.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return params;
	}

	/**
	 * errorType separates wrapper-side errors ("ErrorWrapper") from server faults ("ErrorSympa");
	 * the message only has to contain the fragment, and the full message is shown on failure.
	 */
	private static void assertError(String type, String error, Map result) {
		assertEquals(type, result.get("errorType"));
		assertTrue(String.valueOf(result.get("error")).contains(error), String.valueOf(result.get("error")));
	}

	@Test
	void encryptAndDecrypt() {
		String encrypted = sympa.encrypt("xwikipass");
		assertNotEquals("xwikipass", encrypted);
		assertEquals("xwikipass", sympa.decrypt(encrypted));
	}

	@Test
	void initWithDefaults() {
		Map init = params("sympaSoapUrl", URL, "trustedApp", "xwiki", "appPassword", sympa.encrypt("xwikipass"));
		// A defaults value that is not a Map is expected to be reported as "none"; the Map case
		// below expects two spaces before the key name.
		init.put("defaults", "notamap");
		assertEquals("Initialisation done. Defaults set: none", sympa.init(init).get("result"));
		init.put("defaults", params("defaultTemplate", "no_such_template"));
		assertEquals("Initialisation done. Defaults set:  defaultTemplate", sympa.init(init).get("result"));
		try {
			// Uses LIST + "x" so this attempt cannot interfere with the list the ordered tests
			// create.
			assertError("ErrorSympa", "template 'no_such_template'", sympa.createList(params("userEmail", LISTMASTER,
					"listName", LIST + "x", "subject", "Test", "description", "Test list")));
		} finally {
			// Runs even when the assertion fails, so the unknown template does not stay set for
			// later calls.
			init.put("defaults", params("defaultTemplate", "private_working_group"));
			sympa.init(init);
		}
	}

	@Test
	@Order(1)
	void createList() {
		Map result = sympa.createList(params("userEmail", LISTMASTER, "listName", LIST, "subject", "Test list",
				"description", "A list of the tests"));
		assertNull(result.get("error"));
		assertEquals("true", result.get("result"));
	}

	@Test
	@Order(2)
	void getLists() {
		Map[] lists = (Map[]) sympa.getLists(LISTMASTER).get("result");
		assertTrue(Arrays.stream(lists).anyMatch(list -> LIST.equals(list.get("name"))));
	}

	@Test
	@Order(2)
	void getInfo() {
		Map[] info = (Map[]) sympa.getInfo(params("userEmail", LISTMASTER, "listName", LIST)).get("result");
		// The info is an array of single-entry maps, and the list address is expected to be the
		// list name at example.org.
		assertTrue(Arrays.asList(info).contains(params("subject", "Test list")));
		assertTrue(Arrays.asList(info).contains(params("listAddress", LIST + "@example.org")));
	}

	@Test
	@Order(3)
	void addUserToList() {
		// USER is passed as userEmail and LISTMASTER as sympaUserEmail.
		Map result = sympa.addUserToList(params("userEmail", USER, "listName", LIST, "sympaUserEmail", LISTMASTER));
		assertEquals("true", result.get("result"));
	}

	@Test
	@Order(4)
	void getListSubscribers() {
		Map result = sympa.getListSubscribers(params("userEmail", LISTMASTER, "listName", LIST));
		// The list is new, so USER is expected to be its only subscriber.
		assertArrayEquals(new String[] { USER }, (String[]) result.get("result"));
	}

	@Test
	@Order(4)
	void getUserLists() {
		Map[] lists = (Map[]) sympa.getUserLists(USER).get("result");
		// Subscription is reported as the string "1" in each list map.
		assertTrue(Arrays.stream(lists).anyMatch(list -> LIST.equals(list.get("name"))
				&& "1".equals(list.get("isSubscriber"))));
	}

	@Test
	@Order(4)
	void amI() {
		assertEquals("true", sympa.amI(params("userEmail", USER, "listName", LIST, "role", "subscriber")).get("result"));
		assertEquals("false", sympa.amI(params("userEmail", USER, "listName", LIST, "role", "owner")).get("result"));
	}

	@Test
	@Order(5)
	void removeUserFromList() {
		Map result = sympa.removeUserFromList(params("userEmail", USER, "listName", LIST, "sympaUserEmail", LISTMASTER));
		assertEquals("true", result.get("result"));
		// After removal an empty array is expected, not null.
		assertEquals(0, ((String[]) sympa.getListSubscribers(params("userEmail", LISTMASTER, "listName", LIST))
				.get("result")).length);
	}

	@Test
	void initMissingParameters() {
		// Each call supplies one more key, so the error names the next missing entry in turn.
		assertError("ErrorWrapper", "Missing entry for sympaSoapUrl", sympa.init(params()));
		assertError("ErrorWrapper", "Missing entry for trustedApp", sympa.init(params("sympaSoapUrl", URL)));
		assertError("ErrorWrapper", "Missing entry for appPassword",
				sympa.init(params("sympaSoapUrl", URL, "trustedApp", "xwiki")));
	}

	@Test
	void jobMissingParameters() {
		// Each job is expected to check its own required keys before any SOAP call.
		assertError("ErrorWrapper", "Missing entry for userEmail", sympa.getInfo(params("listName", LIST)));
		assertError("ErrorWrapper", "Missing entry for listName", sympa.getListSubscribers(params("userEmail", USER)));
		assertError("ErrorWrapper", "Missing entry for subject",
				sympa.createList(params("userEmail", USER, "listName", LIST, "description", "d")));
		assertError("ErrorWrapper", "Missing entry for description",
				sympa.createList(params("userEmail", USER, "listName", LIST, "subject", "s")));
		assertError("ErrorWrapper", "Missing entry for sympaUserEmail",
				sympa.addUserToList(params("userEmail", USER, "listName", LIST)));
		assertError("ErrorWrapper", "Missing entry for sympaUserEmail",
				sympa.removeUserFromList(params("userEmail", USER, "listName", LIST)));
		assertError("ErrorWrapper", "Missing entry for role", sympa.amI(params("userEmail", USER, "listName", LIST)));
	}

	@Test
	void sympaFault() {
		// A server-side fault surfaces as ErrorSympa with the SOAP faultstring in the message.
		assertError("ErrorSympa", "faultstring: Unknown list",
				sympa.getInfo(params("userEmail", LISTMASTER, "listName", "no_such_list")));
	}

	@Test
	void wrongAppPassword() {
		// The init result is not checked here; the wrong password is expected to fail only at the
		// SOAP call.
		sympa.init(params("sympaSoapUrl", URL, "trustedApp", "xwiki", "appPassword", sympa.encrypt("wrong")));
		assertError("ErrorSympa", "faultstring: Authentication failed", sympa.getLists(LISTMASTER));
	}

	@Test
	void failedCall() {
		// Nothing listens on port 1, so the refused connection is expected as ErrorWrapper naming
		// the exception class.
		sympa.init(params("sympaSoapUrl", "http://localhost:1/sympasoap", "trustedApp", "xwiki", "appPassword",
				sympa.encrypt("xwikipass")));
		assertError("ErrorWrapper", "ConnectException", sympa.getLists(LISTMASTER));
	}
}
