/*
 * Stand-in for the TPNS push server, which can't be had here. It pushes nothing to any device: it
 * keeps the messages it is sent in memory, per appId, and answers queries over them.
 */
package tpns;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import ta.push.library.property.PropertyConfigurator;
import ta.push.library.property.PropertyManager;
import ta.push.library.socket.GeneralWorker;

public class TpnsServer implements Runnable {

	private final ServerSocket server;
	private final Set<String> appIds;
	private final Map<String, List<JSONObject>> messages = new HashMap<>();

	public TpnsServer(int port, String... appIds) throws IOException {
		this.server = new ServerSocket(port);
		this.appIds = Set.of(appIds);
	}

	/**
	 * Starts on the port of tpns.properties, with the registered app ids as arguments.
	 */
	public static void main(String[] args) throws Exception {
		PropertyConfigurator.configure(TpnsServer.class.getClassLoader().getResourceAsStream("tpns.properties"));
		int port = PropertyManager.getIntValue("tpns.port");
		System.out.println("TPNS stand-in on port " + port + ", app ids " + String.join(", ", args));
		new TpnsServer(port, args).run();
	}

	/**
	 * Answers one request per connection until closed.
	 */
	public void run() {
		while ( !server.isClosed() ) {
			try ( Socket s = server.accept() ) {
				GeneralWorker worker = new GeneralWorker(s);
				worker.setHeaderSize(8);
				JSONObject req = (JSONObject) new JSONParser().parse(new String(worker.readMessage()));
				worker.sendMessage(answer(req).toJSONString().getBytes());
			} catch ( Exception e ) {
				if ( !server.isClosed() ) System.out.println("TPNS stand-in :: " + e);
			}
		}
	}

	public void close() throws IOException {
		server.close();
	}

	/**
	 * The messages kept for appId, in the order they came.
	 */
	public synchronized List<JSONObject> messages(String appId) {
		return new ArrayList<>(messages.getOrDefault(appId, List.of()));
	}

	@SuppressWarnings("unchecked")
	private synchronized JSONObject answer(JSONObject req) {
		String appId = (String) req.get("appId");
		String cmd = (String) req.get("cmd");
		JSONObject res = new JSONObject();
		if ( !appIds.contains(appId) ) {
			res.put("resCd", "01");
			res.put("resMsg", "unregistered app id");
			return res;
		}
		List<JSONObject> kept = messages.computeIfAbsent(appId, k -> new ArrayList<>());
		if ( "send".equals(cmd) || "multipleSend".equals(cmd) ) {
			List<Object> sent = "send".equals(cmd) ? List.of(req.get("data")) : (JSONArray) req.get("list");
			for ( Object msg : sent ) {
				kept.add((JSONObject) msg);
				System.out.println(appId + " " + msg);
			}
		} else if ( "querySendResult".equals(cmd) ) {
			JSONObject data = (JSONObject) req.get("data");
			String start = (String) data.get("startMsgKey");
			String end = (String) data.get("endMsgKey");
			JSONArray list = new JSONArray();
			for ( JSONObject msg : kept ) {
				String msgKey = (String) msg.get("msgKey");
				if ( msgKey.compareTo(start) >= 0 && msgKey.compareTo(end) <= 0 ) {
					JSONObject result = new JSONObject();
					result.put("msgKey", msgKey);
					result.put("equipType", msg.get("equipType"));
					result.put("token", msg.get("token"));
					result.put("state", msg.containsKey("sendResvTm") ? "reserved" : "sent");
					list.add(result);
				}
			}
			list.sort(Comparator.comparing(msg -> (String) ((JSONObject) msg).get("msgKey")));
			res.put("list", list);
		} else {
			res.put("resCd", "02");
			res.put("resMsg", "unknown command");
			return res;
		}
		res.put("resCd", "00");
		res.put("resMsg", "success");
		return res;
	}
}
