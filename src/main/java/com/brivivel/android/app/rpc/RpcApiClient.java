package com.brivivel.android.app.rpc;

import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.subscriptions.CompositeSubscription;
import rx.subscriptions.Subscriptions;

/**
 * Sends JSON-RPC 2.0 calls as HTTP POST to one endpoint URL.
 * <p/>
 * Body: one request object {"jsonrpc":"2.0","method":"event.list","params":[...],"id":7}, or
 * for a batch an array of them. Each param is written as its own JSON value, so polymorphic
 * models keep their "type" property. Answer (HTTP 200): one response object
 * {"jsonrpc":"2.0","result":...,"id":7} or {"jsonrpc":"2.0","error":{"code":-32000,
 * "message":"Email not found"},"id":7}, or for a batch an array of them, matched by id. An error
 * object becomes a JsonRpcException carrying it; any other HTTP status, or a missing answer, fails
 * the call with an IOException (wrapped in a RuntimeException when the status is wrong).
 * <p/>
 * The call context travels in HTTP headers, each left out when null: X-Api-Key (apiKey),
 * X-Event-Id (eventId), X-Device-Id (deviceId) and x-kitapps-application-signature
 * (Utils.sign(signatureKey)). Calls queued between beginBatch and commitBatch are sent as one
 * batch array per distinct set of these headers.
 */
public class RpcApiClient {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static final String[] HEADER_NAMES =
            {"X-Api-Key", "X-Event-Id", "X-Device-Id", "x-kitapps-application-signature"};

    private final OkHttpClient mHttpClient;
    private final ObjectMapper mMapper;
    private final String mEndpoint;
    private final AtomicInteger mNextId = new AtomicInteger(1);

    // calls subscribed while a batch is open; nested begin/commit pairs share the outer batch
    private List<PendingCall<?>> mBatch = new ArrayList<>();
    private int mBatchDepth;

    public RpcApiClient(OkHttpClient httpClient, ObjectMapper mapper, String endpoint) {
        mHttpClient = httpClient;
        mMapper = mapper;
        mEndpoint = endpoint;
    }

    /**
     * Lazy: nothing is sent before subscription. A subscription inside an open batch only queues
     * the call; otherwise the call is sent at once and unsubscribing cancels it.
     */
    public <T> Observable<T> call(final RpcRequest request,
                                  final String apiKey,
                                  final String eventId,
                                  final String deviceId,
                                  final Class<T> resultClazz,
                                  final String signatureKey) {
        return Observable.create(subscriber -> {
            List<String> headers = Arrays.asList(apiKey, eventId, deviceId, Utils.sign(signatureKey));
            PendingCall<T> call = new PendingCall<>(toJson(request), headers, resultClazz, subscriber);
            synchronized (this) {
                if (mBatchDepth > 0) {
                    mBatch.add(call);
                    return;
                }
            }
            subscriber.add(send(headers, call.request, Arrays.<PendingCall<?>>asList(call)));
        });
    }

    public synchronized void beginBatch() {
        mBatchDepth++;
    }

    /**
     * Sends the calls queued since the outermost beginBatch. Unsubscribing the returned
     * Subscription cancels the HTTP request(s).
     */
    public Subscription commitBatch() {
        List<PendingCall<?>> calls;
        synchronized (this) {
            mBatchDepth--;
            if (mBatchDepth > 0 || mBatch.isEmpty()) {
                return Subscriptions.empty();
            }
            calls = mBatch;
            mBatch = new ArrayList<>();
        }

        Map<List<String>, List<PendingCall<?>>> groups = new LinkedHashMap<>();
        for (PendingCall<?> call : calls) {
            List<PendingCall<?>> group = groups.get(call.headers);
            if (group == null) {
                group = new ArrayList<>();
                groups.put(call.headers, group);
            }
            group.add(call);
        }

        CompositeSubscription subscription = new CompositeSubscription();
        for (Map.Entry<List<String>, List<PendingCall<?>>> group : groups.entrySet()) {
            ArrayNode body = mMapper.createArrayNode();
            for (PendingCall<?> call : group.getValue()) {
                body.add(call.request);
            }
            subscription.add(send(group.getKey(), body, group.getValue()));
        }
        return subscription;
    }

    private ObjectNode toJson(RpcRequest request) {
        ObjectNode node = mMapper.createObjectNode();
        node.put("jsonrpc", request.jsonrpc);
        node.put("method", request.method);
        ArrayNode params = node.putArray("params");
        for (Object param : request.params) {
            params.add(mMapper.valueToTree(param));
        }
        node.put("id", mNextId.getAndIncrement());
        return node;
    }

    private Subscription send(List<String> headers, JsonNode body, List<PendingCall<?>> calls) {
        Request.Builder builder = new Request.Builder().url(mEndpoint);
        for (int i = 0; i < HEADER_NAMES.length; i++) {
            if (headers.get(i) != null) {
                builder.header(HEADER_NAMES[i], headers.get(i));
            }
        }
        builder.post(RequestBody.create(JSON, body.toString()));

        return RxUtils.fromOkCall(mHttpClient.newCall(builder.build()))
                .map(this::readResponse)
                .subscribe(
                        answer -> dispatch(answer, calls),
                        ex -> {
                            for (PendingCall<?> call : calls) {
                                call.fail(ex);
                            }
                        });
    }

    private JsonNode readResponse(Response response) {
        try {
            if (!response.isSuccessful()) {
                response.body().close();
                throw new IOException("HTTP " + response.code() + " from " + mEndpoint);
            }
            return mMapper.readTree(response.body().byteStream());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void dispatch(JsonNode answer, List<PendingCall<?>> calls) {
        Map<Integer, JsonNode> byId = new HashMap<>();
        if (answer.isArray()) {
            for (JsonNode item : answer) {
                byId.put(item.path("id").asInt(), item);
            }
        } else {
            byId.put(answer.path("id").asInt(), answer);
        }

        for (PendingCall<?> call : calls) {
            JsonNode response = byId.get(call.request.get("id").asInt());
            if (response == null) {
                call.fail(new IOException("no response for " + call.request.get("method").asText()));
            } else {
                call.deliver(response);
            }
        }
    }

    private class PendingCall<T> {
        final ObjectNode request;
        final List<String> headers;
        final Class<T> resultClazz;
        final Subscriber<? super T> subscriber;

        PendingCall(ObjectNode request, List<String> headers, Class<T> resultClazz, Subscriber<? super T> subscriber) {
            this.request = request;
            this.headers = headers;
            this.resultClazz = resultClazz;
            this.subscriber = subscriber;
        }

        void deliver(JsonNode response) {
            if (subscriber.isUnsubscribed()) {
                return;
            }
            JsonNode error = response.get("error");
            if (error != null && !error.isNull()) {
                subscriber.onError(new JsonRpcException(mMapper.convertValue(error, RpcError.class)));
                return;
            }
            T result;
            try {
                result = mMapper.convertValue(response.get("result"), resultClazz);
            } catch (IllegalArgumentException e) {
                subscriber.onError(e);
                return;
            }
            subscriber.onNext(result);
            subscriber.onCompleted();
        }

        void fail(Throwable ex) {
            if (!subscriber.isUnsubscribed()) {
                subscriber.onError(ex);
            }
        }
    }
}
