/*
 * Describes one target device for a push; TpnsManager's send calls copy these fields, badge
 * included, into the outgoing message and, when msgKey is empty, write the key they assign back
 * into it.
 */
package ta.push.library;

/**
 * 전송할 단말을 나타내는 Payload
 */
public class TpnsPayload {

	// 메시지 Key (비어 있으면 TpnsManager 가 채운다)
	private String msgKey;
	// 단말 종류 ("A" 또는 "I")
	private String type;
	// 단말 토큰
	private String token;
	private int badge;

	public String getMsgKey() {
		return msgKey;
	}

	public void setMsgKey(String msgKey) {
		this.msgKey = msgKey;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public int getBadge() {
		return badge;
	}

	public void setBadge(int badge) {
		this.badge = badge;
	}
}
