/*
 * Bridges a Java callback and a Kotlin function type. The default invoke forwards both arguments
 * to requestReturned and returns Unit.INSTANCE, so implementers write only requestReturned.
 */
package com.prilavio.vpsxprint.callbacks;

import com.prilavio.vpsxprint.requests.VxRequest;
import com.prilavio.vpsxprint.requests.VxResponse;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Receives a request's reply on the main thread. It is also a Kotlin function (VxRequest, VxResponse) -> Unit, so
 * Kotlin lambdas, Java lambdas and these callbacks all fit VxRequest.requestResponseCallback.
 */
public interface RequestResponseCallback extends Function2<VxRequest, VxResponse, Unit> {
    void requestReturned(VxRequest request, VxResponse response);

    @Override
    default Unit invoke(VxRequest request, VxResponse response) {
        requestReturned(request, response);
        // A Kotlin function returning Unit must return an actual object, so the Unit singleton is
        // returned.
        return Unit.INSTANCE;
    }
}
