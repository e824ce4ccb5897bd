/*
 * Stand-in for android.net.http.AndroidHttpClient, which Android 15's framework jar no longer
 * holds. The image loaders only test for it and close it; they create a DefaultHttpClient.
 */
package android.net.http;

import org.apache.http.impl.client.DefaultHttpClient;

public final class AndroidHttpClient extends DefaultHttpClient {

    public void close() {
        getConnectionManager().shutdown();
    }
}
