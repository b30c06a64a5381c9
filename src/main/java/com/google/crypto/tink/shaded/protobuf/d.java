package com.google.crypto.tink.shaded.protobuf;

import java.net.URL;

/**
 * The backend's response to an upload: its status, where it redirects, and how long to wait.
 */
public final class d {
    public final int status;
    public final URL redirect;
    public final long nextRequestWaitMillis;

    public d(int status, URL redirect, long nextRequestWaitMillis) {
        this.status = status;
        this.redirect = redirect;
        this.nextRequestWaitMillis = nextRequestWaitMillis;
    }
}
