/*
 * Runs TpnsManager against a local TpnsServer on the tpns.port property, then checks what the
 * server kept for each send, what a result query returns, and which bad arguments are refused with
 * which messages. The server and manager are shared by every test, and JUnit runs the tests in no
 * fixed order, so each test reads only the messages it just added.
 */
package ta.push.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import ta.push.library.property.PropertyManager;
import tpns.TpnsServer;

public class TpnsManagerTest {

	private static TpnsManager tpns;
	private static TpnsServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		tpns = TpnsManager.getInstance();
		// Only testApp and queryApp are registered; the server runs on its own thread because its
		// loop blocks in accept until close.
		server = new TpnsServer(PropertyManager.getIntValue("tpns.port"), "testApp", "queryApp");
		new Thread(server).start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.close();
	}

	/**
	 * Throws if nothing is kept yet, so call it only after a send to testApp.
	 */
	private static JSONObject lastKept() {
		List<JSONObject> kept = server.messages("testApp");
		return kept.get(kept.size() - 1);
	}

	private static TpnsPayload payload(String type, String token) {
		TpnsPayload payload = new TpnsPayload();
		payload.setType(type);
		payload.setToken(token);
		return payload;
	}

	private static void assertRefused(String message, ThrowingRunnable call) {
		assertEquals(message, assertThrows(Exception.class, call).getMessage());
	}

	@Test
	public void send() throws Exception {
		TpnsPayload device = payload("A", "token-1");
		device.setBadge(3);
		tpns.send("testApp", "안녕하세요", "ding", device, "link", Map.of("url", "u"));

		// No key was set, so send must have assigned one that starts with the app id and a dash.
		assertTrue(device.getMsgKey().startsWith("testApp-"));
		JSONObject kept = lastKept();
		assertEquals(device.getMsgKey(), kept.get("msgKey"));
		assertEquals("A", kept.get("equipType"));
		assertEquals("token-1", kept.get("token"));
		assertEquals("안녕하세요", kept.get("alert"));
		// json-simple parses JSON integers as Long, hence 3L.
		assertEquals(3L, kept.get("badge"));
		assertEquals("ding", kept.get("sound"));
		assertEquals("link", kept.get("customName"));
		assertEquals(Map.of("url", "u"), kept.get("custom"));
		// Without a reserve time the message carries no sendResvTm key.
		assertFalse(kept.containsKey("sendResvTm"));
	}

	@Test
	public void sendReserved() throws Exception {
		tpns.send("testApp", "hi", null, payload("I", "token-2"), null, null, "202612241800");

		assertEquals("202612241800", lastKept().get("sendResvTm"));
		// A null sound leaves the key out rather than sending null.
		assertFalse(lastKept().containsKey("sound"));
	}

	@Test
	public void sendMultiple() throws Exception {
		// Counting first lets the checks ignore messages that other tests left in testApp.
		int before = server.messages("testApp").size();
		tpns.sendMultiple("testApp", "hi", null, List.of(payload("A", "m-1"), payload("I", "m-2")), null, null);

		List<JSONObject> kept = server.messages("testApp");
		assertEquals(before + 2, kept.size());
		assertEquals("m-1", kept.get(before).get("token"));
		assertEquals("m-2", kept.get(before + 1).get("token"));
		assertNotEquals(kept.get(before).get("msgKey"), kept.get(before + 1).get("msgKey"));
	}

	@Test
	public void querySendResult() throws Exception {
		TpnsPayload first = payload("A", "q-1");
		// Keys are set by hand and the test uses queryApp, so no other test's keys fall in range;
		// q-3 sorts after q-2 and stays outside the query.
		first.setMsgKey("q-1");
		TpnsPayload second = payload("I", "q-2");
		second.setMsgKey("q-2");
		TpnsPayload outside = payload("A", "q-3");
		outside.setMsgKey("q-3");
		tpns.send("queryApp", "hi", null, first, null, null);
		tpns.sendMultiple("queryApp", "hi", null, List.of(second, outside), null, null, "202612241800");

		JSONObject res = (JSONObject) new JSONParser().parse(new String(tpns.querySendResult("queryApp", "q-1", "q-2")));
		JSONArray list = (JSONArray) res.get("list");
		assertEquals(2, list.size());
		assertEquals("q-1", ((JSONObject) list.get(0)).get("msgKey"));
		assertEquals("sent", ((JSONObject) list.get(0)).get("state"));
		assertEquals("q-2", ((JSONObject) list.get(1)).get("msgKey"));
		// q-2 went out with a reserve time, so it reports reserved while q-1 reports sent.
		assertEquals("reserved", ((JSONObject) list.get(1)).get("state"));
	}

	@Test
	public void unregisteredAppIdThrowsServerMessage() {
		// Only the server produces this text, so the manager must pass the server's resMsg on as
		// the exception message.
		assertRefused("unregistered app id", () -> tpns.send("otherApp", "hi", null, payload("A", "t"), null, null));
	}

	@Test
	public void checksBeforeConnecting() throws Exception {
		// None of these calls may reach the server: app is not registered, so a call that
		// connected would fail with unregistered app id instead of the expected message.
		TpnsPayload device = payload("A", "token-1");

		// A blank app id counts as empty, and the type check is case-sensitive.
		assertRefused("app id is empty", () -> tpns.send(" ", "hi", null, device, null, null));
		assertRefused("invalid payload(type)", () -> tpns.send("app", "hi", null, payload("a", "t"), null, null));
		assertRefused("invalid payload(token is empty)", () -> tpns.send("app", "hi", null, payload("I", ""), null, null));
		assertRefused("alert messaage is empty", () -> tpns.send("app", "", null, device, null, null));
		assertRefused("invalid send reserve time", () -> tpns.send("app", "hi", null, device, null, null, "2026-12-01"));

		assertRefused("app id is empty", () -> tpns.sendMultiple(null, "hi", null, List.of(device), null, null));
		// The list checks report messages without the payload(...) wrapping that send uses; 21
		// payloads are refused as too many.
		assertRefused("payload is empty", () -> tpns.sendMultiple("app", "hi", null, new ArrayList<>(), null, null));
		assertRefused("too many payloads", () -> tpns.sendMultiple("app", "hi", null, Collections.nCopies(21, device), null, null));
		assertRefused("invalid send reserve time", () -> tpns.sendMultiple("app", "hi", null, List.of(device), null, null, "2026-12-01"));
		assertRefused("invalid type", () -> tpns.sendMultiple("app", "hi", null, List.of(device, payload("a", "t")), null, null));
		assertRefused("token is empty", () -> tpns.sendMultiple("app", "hi", null, List.of(payload("I", null)), null, null));

		// Both keys are checked, the empty one and the null one alike.
		assertRefused("app id is empty", () -> tpns.querySendResult("", "k1", "k2"));
		assertRefused("message id is empty", () -> tpns.querySendResult("app", "", "k2"));
		assertRefused("message id is empty", () -> tpns.querySendResult("app", "k1", null));
	}
}
