/*
 * Names the four outcomes that ApiController reports; each request calls exactly one of them.
 */
package com.galrabex.uimanager;

/**
 * Receives the outcome of a request made by {@link ApiController}.
 */
interface IApiResponse<T> {
    void onSuccess(T data);

    void onBadRequest(ApiError error);

    void onCommunicationError(Throwable error);

    void onInternalServerError();
}
