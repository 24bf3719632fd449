package com.brivivel.android.app.rest;

import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.events.EventCardResponse;
import com.brivivel.android.app.rpc.RpcRequest;

import java.util.Map;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.Header;
import retrofit.http.POST;

import rx.Observable;

/**
 * Config backend. Every call POSTs one JSON-RPC request object (see RpcRequest) to "/hub" under
 * the endpoint of RestApiModule; the answer body is the plain result (no JSON-RPC envelope) and
 * failures are HTTP statuses. Null headers are left out.
 */
public interface RestClient {

    /**
     * "hub.snapshot.fetch". X-Config-Version is the version of the stored config; the server
     * answers 304 when it has nothing newer.
     */
    @POST("/hub")
    Observable<AppStageConfig> latestSnapshot(@Body RpcRequest request,
                                              @Header("X-Api-Key") String apiKey,
                                              @Header("X-Event-Id") String eventId,
                                              @Header("X-Config-Version") String version);

    /**
     * "hub.snapshot.eventCard" with params [{eventId: version}]; answers {eventId: EventCardResponse}.
     */
    @POST("/hub")
    Observable<Map<String, EventCardResponse>> eventCards(@Body RpcRequest request,
                                                          @Header("X-Api-Key") String apiKey);

    /**
     * "hub.requestDemo" with params [name, email, company, phone]; only the status is read.
     */
    @POST("/hub")
    Observable<Response> requestADemo(@Body RpcRequest request);
}
