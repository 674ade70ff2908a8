package ta.push.library;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import ta.push.library.property.PropertyConfigurator;
import ta.push.library.property.PropertyManager;
import ta.push.library.socket.GeneralWorker;

/**
 * Client for the TPNS server. Each request opens its own socket, and the server address does not
 * change after construction.
 */
public class TpnsManager {

	private static TpnsManager instance = null;
	private static final String PROPERTY_FILE = "tpns.properties";

	// TPNS 서버 정보
	private String ip;
	private int port;

	private TpnsManager() throws Exception {
		init();
	}

	/**
	 * TPNSManager 객체를 제공한다.
	 * @return
	 * @throws Exception
	 */
	public synchronized static TpnsManager getInstance() throws Exception {
		if ( instance == null ) {
			instance = new TpnsManager();
		}
		return instance;
	}

	/**
	 * TPNS 에 대한 초기화
	 * @throws Exception
	 */
	private void init() throws Exception {
		InputStream istream = Thread.currentThread().getContextClassLoader().getResourceAsStream(PROPERTY_FILE);
		if ( istream != null ) {
			try {
				// Loads into the shared PropertyManager repository, so this must run before ip and
				// port are read below.
				PropertyConfigurator.configure(istream);
				istream.close();
			} catch ( Exception e ) {
				throw new Exception("TpnsManager :: properties file load failure.", e);
			}

			ip = PropertyManager.getStringValue("tpns.ip");
			// A missing or non-numeric tpns.port throws NumberFormatException, which escapes
			// getInstance.
			port = PropertyManager.getIntValue("tpns.port");
		} else {
			throw new Exception("TpnsManager :: properties file [" + PROPERTY_FILE + "] not found.");
		}
	}

	/**
	 * 1건 전송(예약전송 불가능)
	 * @param appId 사용자의 등록된 앱 ID
	 * @param alert Alert 메시지
	 * @param sound 사운드 파일명
	 * @param payload 전송할 단말을 나타내는 Payload
	 * @param customName 전송할 Key 명
	 * @param custom 전송할 key와 값으로 이루어진 맵
	 * @throws Exception
	 */
	public void send(String appId, String alert, String sound, TpnsPayload payload, String customName, Map<String, String> custom) throws Exception {
		this.send(appId, alert, sound, payload, customName, custom, null);
	}

	/**
	 * 1건 전송(예약전송 가능)
	 * @param appId 사용자의 등록된 앱 ID
	 * @param alert Alert 메시지
	 * @param sound 사운드 파일명
	 * @param payload 전송할 단말을 나타내는 Payload
	 * @param customName 전송할 Key 명
	 * @param custom 전송할 key와 값으로 이루어진 맵
	 * @param sendResvTm 예약 메시지 인 경우에 예약(전송) 시각
	 * @throws Exception
	 */
	public void send(String appId, String alert, String sound, TpnsPayload payload, String customName, Map<String, String> custom, String sendResvTm) throws Exception {

		// 유효성 검증
		if ( appId == null || appId.trim().equals("") ) {
			throw new Exception("app id is empty");
		}

		if ( payload == null ) {
			throw new Exception("invalid payload(null)");
		}

		// Fills in a missing key on the caller's own payload object. The key is the app id plus
		// the current milliseconds, e.g. "myApp-1712345678901".
		if ( payload.getMsgKey() == null || payload.getMsgKey().trim().equals("") ) {
			payload.setMsgKey(appId + "-" + System.currentTimeMillis());
		}

		// Only "A" and "I" are accepted as equipment types, and the comparison is case-sensitive.
		if ( payload.getType() == null || (
				!payload.getType().equals("A")
				&& !payload.getType().equals("I")
				) ) {
			throw new Exception("invalid payload(type)");
		}

		if ( payload.getToken() == null || payload.getToken().trim().equals("") ) {
			throw new Exception("invalid payload(token is empty)");
		}

		if ( alert == null || alert.trim().equals("") ) {
			throw new Exception("alert messaage is empty");
		}

		// 예약전송 유효성 검증
		if ( sendResvTm != null && !sendResvTm.trim().equals("") ) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
			sdf.setLenient(false);
			try {
				// The parse ignores trailing characters, so the time must format back to itself.
				if ( !sdf.format(sdf.parse(sendResvTm)).equals(sendResvTm) ) throw new ParseException(sendResvTm, 0);
			} catch ( ParseException e ) {
				throw new Exception("invalid send reserve time");
			}
		}

		// 전문 생성
		JSONObject rootJson = new JSONObject();
		rootJson.put("cmd", "send");
		rootJson.put("appId", appId);

		JSONObject dataJson = new JSONObject();
		dataJson.put("msgKey", payload.getMsgKey());
		dataJson.put("equipType", payload.getType());
		dataJson.put("token", payload.getToken());
		if ( sendResvTm != null && !sendResvTm.trim().equals("") ) {
			dataJson.put("sendResvTm", sendResvTm);
		}
		dataJson.put("alert", alert);
		dataJson.put("badge", payload.getBadge());
		if ( sound != null && !sound.trim().equals("") ) {
			dataJson.put("sound", sound);
		}
		// customName is written only when custom is present, and it may then be null. The map
		// entries are copied into a new JSON object.
		if ( custom != null ) {
			dataJson.put("customName", customName);
			JSONObject customJson = new JSONObject();
			Iterator<String> iter = custom.keySet().iterator();
			while ( iter.hasNext() ) {
				String key = iter.next();
				String val = custom.get(key);
				customJson.put(key, val);
			}
			dataJson.put("custom", customJson);
		}
		rootJson.put("data", dataJson);

		// 통신
		byte[] resBytes = this.communicate(rootJson.toJSONString().getBytes());

		// 처리결과 확인
		if ( resBytes == null ) throw new Exception("result message is null");

		String resCd = "";
		String resMsg = "";
		JSONParser parser = new JSONParser();
		JSONObject resRootJson = (JSONObject) parser.parse(new String(resBytes));
		resCd = (String) resRootJson.get("resCd");

		// "00" is the only success code. Any other code is thrown with the server's resMsg as the
		// exception message.
		if ( !resCd.equals("00") ) {
			resMsg = (String) resRootJson.get("resMsg");
			throw new Exception(resMsg);
		}
	}

	/**
	 * N 건 전송(1회 전송인원 제한 : 20건이하)
	 * @param appId 사용자의 등록된 앱ID
	 * @param alert Alert 메시지
	 * @param sound 사운드 파일명
	 * @param payloads 대상 Payload 목록
	 * @param customName 전송할 Key 명
	 * @param custom 전송할 key와 값으로 이루어진 맵
	 * @throws Exception
	 */
	public void sendMultiple(String appId, String alert, String sound, List<TpnsPayload> payloads, String customName, Map<String, String> custom) throws Exception {
		this.sendMultiple(appId, alert, sound, payloads, customName, custom, null);
	}

	/**
	 * N 건 전송(1회 전송인원 제한 : 20건이하)
	 * @param appId 사용자의 등록된 앱ID
	 * @param alert Alert 메시지
	 * @param sound 사운드 파일명
	 * @param payloads 대상 Payload 목록
	 * @param customName 전송할 Key 명
	 * @param custom 전송할 key와 값으로 이루어진 맵
	 * @param sendResvTm 예약 메시지 인 경우에 예약(전송) 시각
	 * @throws Exception
	 */
	public void sendMultiple(String appId, String alert, String sound, List<TpnsPayload> payloads, String customName, Map<String, String> custom, String sendResvTm) throws Exception {

		// 유효성 검증
		if ( appId == null || appId.trim().equals("") ) {
			throw new Exception("app id is empty");
		}

		if ( alert == null || alert.trim().equals("") ) {
			throw new Exception("alert messaage is empty");
		}

		// One request carries 1 to 20 payloads.
		if ( payloads == null || payloads.size() < 1 ) {
			throw new Exception("payload is empty");
		}

		if ( payloads.size() > 20 ) {
			throw new Exception("too many payloads");
		}

		// 예약전송 유효성 검증
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
		sdf.setLenient(false);
		try {
			if ( sendResvTm != null && !sendResvTm.trim().equals("") ) {
				// The parse ignores trailing characters, so the time must format back to itself.
				if ( !sdf.format(sdf.parse(sendResvTm)).equals(sendResvTm) ) throw new ParseException(sendResvTm, 0);
			}
		} catch ( ParseException e ) {
			throw new Exception("invalid send reserve time");
		}


		// 전문 생성
		JSONObject rootJson = new JSONObject();
		rootJson.put("cmd", "multipleSend");
		rootJson.put("appId", appId);

		JSONArray jsonArray = new JSONArray();
		// Payloads are checked while the list is built, so one invalid entry aborts the whole
		// request before anything is sent. Earlier entries may already have had their msgKey set
		// by then.
		for ( TpnsPayload payload : payloads ) {

			// 유효성 검증
			if ( payload.getType() == null || (
					!payload.getType().equals("A")
					&& !payload.getType().equals("I")
					) ) {
				throw new Exception("invalid type");
			}

			if ( payload.getToken() == null || payload.getToken().trim().equals("") ) {
				throw new Exception("token is empty");
			}

			JSONObject dataJson = new JSONObject();
			// The entry's position in the list keeps the keys of one request apart, since the loop
			// may run within one millisecond, e.g. "myApp-1712345678901-0".
			if ( payload.getMsgKey() == null || payload.getMsgKey().trim().equals("") ) {
				payload.setMsgKey(appId + "-" + System.currentTimeMillis() + "-" + jsonArray.size());
			}

			dataJson.put("msgKey", payload.getMsgKey());
			dataJson.put("equipType", payload.getType());
			dataJson.put("token", payload.getToken());
			if ( sendResvTm != null && !sendResvTm.trim().equals("") ) {
				dataJson.put("sendResvTm", sendResvTm);
			}
			// The alert, sound, reservation time and custom data are shared by every entry in the
			// list.
			dataJson.put("alert", alert);
			dataJson.put("badge", payload.getBadge());
			if ( sound != null && !sound.trim().equals("") ) {
				dataJson.put("sound", sound);
			}
			if ( custom != null ) {
				dataJson.put("customName", customName);
				JSONObject customJson = new JSONObject();
				Iterator<String> iter = custom.keySet().iterator();
				while ( iter.hasNext() ) {
					String key = iter.next();
					String val = custom.get(key);
					customJson.put(key, val);
				}
				dataJson.put("custom", customJson);
			}
			jsonArray.add(dataJson);
		}

		rootJson.put("list", jsonArray);

		// 통신
		byte[] resBytes = this.communicate(rootJson.toJSONString().getBytes());

		// 처리결과 확인
		if ( resBytes == null ) throw new Exception("result message is null");

		String resCd = "";
		String resMsg = "";
		JSONParser parser = new JSONParser();
		JSONObject resRootJson = (JSONObject) parser.parse(new String(resBytes));
		resCd = (String) resRootJson.get("resCd");

		if ( !resCd.equals("00") ) {
			resMsg = (String) resRootJson.get("resMsg");
			throw new Exception(resMsg);
		}
	}

	/**
	 * 기간별 전송결과조회
	 * @param appId 사용자의 등록된 앱ID
	 * @param startMsgId 시작 msgKey
	 * @param endMsgId 종료 msgKey
	 * @return
	 * @throws Exception
	 */
	public byte[] querySendResult(String appId, String startMsgId, String endMsgId) throws Exception {

		// 유효성 검증
		if ( appId == null || appId.trim().equals("") ) {
			throw new Exception("app id is empty");
		}

		// Both keys are sent as given, and their order is not checked here.
		if ( startMsgId == null || startMsgId.trim().equals("") ) {
			throw new Exception("message id is empty");
		}

		if ( endMsgId == null || endMsgId.trim().equals("") ) {
			throw new Exception("message id is empty");
		}

		// 전문 생성
		JSONObject rootJson = new JSONObject();
		rootJson.put("cmd", "querySendResult");
		rootJson.put("appId", appId);

		JSONObject dataJson = new JSONObject();
		dataJson.put("startMsgKey", startMsgId);
		dataJson.put("endMsgKey", endMsgId);

		rootJson.put("data", dataJson);

		// 요청
		byte[] resBytes = this.communicate(rootJson.toJSONString().getBytes());

		// 처리결과 확인
		if ( resBytes == null ) throw new Exception("result message is null");

		String resCd = "";
		String resMsg = "";
		JSONParser parser = new JSONParser();
		JSONObject resRootJson = (JSONObject) parser.parse(new String(resBytes));
		resCd = (String) resRootJson.get("resCd");

		if ( !resCd.equals("00") ) {
			resMsg = (String) resRootJson.get("resMsg");
			throw new Exception(resMsg);
		}

		// Returns the raw response bytes only after resCd is "00". Callers parse the result
		// themselves.
		return resBytes;
	}


	/**
	 * Sends one request and reads one reply over a fresh socket, which is closed in finally.
	 */
	private byte[] communicate(byte[] reqBytes) throws Exception {
		byte[] resBytes = null;
		GeneralWorker worker = null;

		try {
			Socket s = new Socket();
			// Connecting waits at most 3000 ms.
			s.connect(new InetSocketAddress(ip, port), 3000);
			worker = new GeneralWorker(s);
			// The header size of 8 must match the server's framing. Reads give up after 10000 ms.
			worker.setHeaderSize(8);
			worker.setSoTimeout(10000);

			worker.sendMessage(reqBytes);
			resBytes = worker.readMessage();
		} catch ( Exception e ) {
			throw e;
		} finally {
			if ( worker != null ) {
				worker.close();
			}
		}

		return resBytes;
	}
}
