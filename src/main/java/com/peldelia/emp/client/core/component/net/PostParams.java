/*
 * Collects form fields in insertion order and encodes them as an application/x-www-form-urlencoded
 * body.
 */
package com.peldelia.emp.client.core.component.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * POST 的表单参数
 */
public class PostParams {

	/**
	 * Insertion order is kept; adding a name again replaces its value but keeps its first
	 * position.
	 */
	private final Map<String, String> params = new LinkedHashMap<String, String>();

	public static PostParams create() {
		return new PostParams();
	}

	public PostParams addParams(String name, String value) {
		params.put(name, value);
		return this;
	}

	/** 表单编码的请求体：name=value&... */
	public String toFormString() {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// Java requires every platform to support UTF-8, so this is never thrown.
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}
}
