package com.brivivel.android.app.rpc;

/**
 * A JSON-RPC error answered by the server. Callers read the server text from mRpcError.message.
 */
public class JsonRpcException extends RuntimeException {

    public final RpcError mRpcError;

    public JsonRpcException(RpcError rpcError) {
        super(rpcError.message);
        mRpcError = rpcError;
    }
}
