package ta.push.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class TpnsManagerTest {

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
	public void checksBeforeConnecting() throws Exception {
		TpnsManager tpns = TpnsManager.getInstance();
		TpnsPayload device = payload("A", "token-1");

		assertRefused("app id is empty", () -> tpns.send(" ", "hi", null, device, null, null));
		assertRefused("invalid payload(type)", () -> tpns.send("app", "hi", null, payload("a", "t"), null, null));
		assertRefused("invalid payload(token is empty)", () -> tpns.send("app", "hi", null, payload("I", ""), null, null));
		assertRefused("alert messaage is empty", () -> tpns.send("app", "", null, device, null, null));
		assertRefused("invalid send reserve time", () -> tpns.send("app", "hi", null, device, null, null, "2026-12-01"));

		assertRefused("app id is empty", () -> tpns.sendMultiple(null, "hi", null, List.of(device), null, null));
		assertRefused("payload is empty", () -> tpns.sendMultiple("app", "hi", null, new ArrayList<>(), null, null));
		assertRefused("too many payloads", () -> tpns.sendMultiple("app", "hi", null, Collections.nCopies(21, device), null, null));
		assertRefused("invalid send reserve time", () -> tpns.sendMultiple("app", "hi", null, List.of(device), null, null, "2026-12-01"));
		assertRefused("invalid type", () -> tpns.sendMultiple("app", "hi", null, List.of(device, payload("a", "t")), null, null));
		assertRefused("token is empty", () -> tpns.sendMultiple("app", "hi", null, List.of(payload("I", null)), null, null));

		assertRefused("app id is empty", () -> tpns.querySendResult("", "k1", "k2"));
		assertRefused("message id is empty", () -> tpns.querySendResult("app", "", "k2"));
		assertRefused("message id is empty", () -> tpns.querySendResult("app", "k1", null));
	}
}
