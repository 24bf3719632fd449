/*
 * Builds JSON-RPC 2.0 request objects whose public fields are serialized as the request body. Each
 * instance takes the next id from a process-wide counter, so ids increase from 1 across threads.
 */
package com.brivivel.android.app.rpc;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One JSON-RPC 2.0 request: {"jsonrpc":"2.0","method":"event.list","params":[...],"id":7}.
 * Params are always positional.
 */
public class RpcRequest {

    /**
     * getAndIncrement is atomic, so requests built at once on different threads still get distinct
     * ids.
     */
    private static final AtomicInteger sNextId = new AtomicInteger(1);

    public final String jsonrpc = "2.0";
    public final String method;
    public final List<?> params;
    public final int id;

    public RpcRequest(String method, List<?> params) {
        this.method = method;
        this.params = params;
        this.id = sNextId.getAndIncrement();
    }

    public RpcRequest(String method, Object... params) {
        // Arrays.asList gives a fixed-size list backed by the varargs array; no arguments give an
        // empty params list.
        this(method, Arrays.asList(params));
    }
}
