// Stand-in for React Native's Promise: keeps how it was settled, for the caller to read.
package com.facebook.react.bridge;

public class Promise {
    public boolean settled;
    public Object value;
    public String code;
    public String message;
    public Throwable error;

    public void resolve(Object value) {
        settled = true;
        this.value = value;
    }

    public void reject(String code, String message) {
        settled = true;
        this.code = code;
        this.message = message;
    }

    public void reject(Throwable error) {
        settled = true;
        this.error = error;
        this.message = error.getMessage();
    }
}
