// Stand-in for the app server's /mobile/pushRegister, a loopback HTTP server (see the class comment).
package com.peldelia.emp.stub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app server's /mobile/pushRegister, a host program: a small HTTP server on
 * loopback that keeps registrations and messages and answers from them. The request body is
 * data=<json>, form-encoded or not. funcId getNewMessageList answers the token's messages with a
 * seqId above the one sent ({total, maxSeqId, record}); any other funcId keeps the JSON as the
 * registration of its tokenId and answers {funcId, tokenId, registered}.
 */
public class PushRegisterServer {

    private final HttpServer server;
    private final Map<String, JSONObject> registrations = new HashMap<>();
    private final List<JSONObject> messages = new ArrayList<>();

    public PushRegisterServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/mobile/pushRegister", this::handle);
        server.start();
    }

    /** The address to use as appUrl. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized JSONObject getRegistration(String tokenId) {
        return registrations.get(tokenId);
    }

    /** Keeps a message for tokenId and returns its seqId. */
    public synchronized int addMessage(String tokenId, String alert, String body, String type) {
        JSONObject msg = new JSONObject(true);
        msg.put("seqId", String.valueOf(messages.size() + 1));
        msg.put("alert", alert);
        msg.put("body", body);
        msg.put("type", type);
        msg.put("msgTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        msg.put("tokenId", tokenId);
        messages.add(msg);
        return messages.size();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String data = null;
        if (body.startsWith("data={")) {
            data = body.substring("data=".length());
        } else {
            for (String pair : body.split("&")) {
                if (pair.startsWith("data=")) {
                    data = URLDecoder.decode(pair.substring("data=".length()), StandardCharsets.UTF_8);
                }
            }
        }
        int status = 200;
        String answer;
        try {
            answer = answer(JSONObject.parseObject(data)).toJSONString();
        } catch (RuntimeException e) {
            status = 400;
            answer = "bad request: " + e.getMessage();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JSONObject answer(JSONObject request) {
        String tokenId = request.getString("tokenId");
        JSONObject answer = new JSONObject(true);
        if ("getNewMessageList".equals(request.getString("funcId"))) {
            String seq = request.getString("seqId");
            int after = seq == null || seq.isEmpty() ? 0 : Integer.parseInt(seq);
            JSONArray record = new JSONArray();
            int max = after;
            for (JSONObject msg : messages) {
                int id = msg.getIntValue("seqId");
                if (id > after && msg.getString("tokenId").equals(tokenId)) {
                    record.add(msg);
                    max = Math.max(max, id);
                }
            }
            answer.put("total", record.size());
            answer.put("maxSeqId", String.valueOf(max));
            answer.put("record", record);
        } else {
            registrations.put(tokenId, request);
            answer.put("funcId", request.getString("funcId"));
            answer.put("tokenId", tokenId);
            answer.put("registered", registrations.size());
        }
        return answer;
    }
}
