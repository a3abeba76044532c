/*
 * Names four call methods as constants: GET, PUT, POST and DELETE.
 */
package com.ixsadex.apollojj.common.models;

public enum CallMethod {
    GET,
    PUT,
    POST,
    DELETE
}
