/*
 * A plain holder passed between the push code and DBAdapter; each field fills one column of the
 * msg table, with msg going to body and alertMsg to alert.
 */
package com.peldelia.emp.client.core.component.db;

/**
 * 一条推送消息：提示、正文、消息id、接收时间、类型和所属token
 */
public class MsgInfo {

	private String alertMsg;
	private String msg;
	private String msgId;
	private String rcvTime;
	private String type;
	/**
	 * Together with msgId, this is the key DBAdapter.checkExist looks up.
	 */
	private String tokenId;

	public String getAlertMsg() {
		return alertMsg;
	}

	public void setAlertMsg(String alertMsg) {
		this.alertMsg = alertMsg;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getRcvTime() {
		return rcvTime;
	}

	public void setRcvTime(String rcvTime) {
		this.rcvTime = rcvTime;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTokenId() {
		return tokenId;
	}

	public void setTokenId(String tokenId) {
		this.tokenId = tokenId;
	}
}
