package cn.com.garrolix.corelib.rest;

import java.io.IOException;

/**
 * The server does not have the API called (HTTP 404 or 405).
 */
public class ApiNotFoundException extends IOException {
    public ApiNotFoundException(String message) {
        super(message);
    }
}
