package com.brivivel.android.app.rpc;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The "error" member of a JSON-RPC 2.0 response: {"code":-32000,"message":"...","data":...}.
 */
public class RpcError {
    public int code;
    public String message;
    public JsonNode data;
}
