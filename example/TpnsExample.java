/*
 * Gets the shared TpnsManager, pushes one alert with a url custom field to a single device,
 * reserves a second alert for two more devices at a fixed reserve time, then prints the raw reply
 * of a send-result query.
 */
import java.util.List;
import java.util.Map;

import ta.push.library.TpnsManager;
import ta.push.library.TpnsPayload;

/**
 * Sends one push and reserves two more through the TPNS server of tpns.properties (the stand-in in
 * stubs/, started with the app id "exampleApp"), then prints the send results of all three.
 */
public class TpnsExample {

	public static void main(String[] args) throws Exception {
		TpnsManager tpns = TpnsManager.getInstance();

		TpnsPayload first = payload("A", "android-token");
		tpns.send("exampleApp", "Hello", "default", first, "link", Map.of("url", "https://example.com"));

		TpnsPayload second = payload("I", "ios-token");
		TpnsPayload third = payload("A", "other-android-token");
		tpns.sendMultiple("exampleApp", "Good morning", null, List.of(second, third), null, null, "202612240900");

		// Neither payload had a key set, so these read the keys that the send calls filled in; the
		// query is bounded by the first key and the third.
		byte[] result = tpns.querySendResult("exampleApp", first.getMsgKey(), third.getMsgKey());
		System.out.println(new String(result));
	}

	private static TpnsPayload payload(String type, String token) {
		TpnsPayload payload = new TpnsPayload();
		payload.setType(type);
		payload.setToken(token);
		return payload;
	}
}
