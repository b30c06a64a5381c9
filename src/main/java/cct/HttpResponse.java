package cct;

import java.net.URL;

/**
 * The backend's response to an upload: its status, where it redirects, and how long to wait.
 */
public final class HttpResponse {
    public final int status;
    public final URL redirect;
    public final long nextRequestWaitMillis;

    public HttpResponse(int status, URL redirect, long nextRequestWaitMillis) {
        this.status = status;
        this.redirect = redirect;
        this.nextRequestWaitMillis = nextRequestWaitMillis;
    }
}
