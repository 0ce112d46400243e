/*
 * Channel calls this on the main thread with each request's single result.
 */
package com.peldelia.emp.client.security;

/**
 * 接收 Channel 请求的结果：成功时是应答正文(String)，失败时是异常(Exception)
 */
public interface ChannelResultProcessor {

	void processResult(Object result);
}
