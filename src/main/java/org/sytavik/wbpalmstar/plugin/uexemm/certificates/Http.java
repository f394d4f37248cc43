/*
 * Creates Apache HttpClient instances whose https scheme uses either the platform's default SSL
 * socket factory or one built from a PKCS12 client certificate. Both public methods funnel into
 * the private builder, which applies one timeout to connecting and reading and registers the
 * chosen factory for https on port 443.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.certificates;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Builds the HTTP clients of the EMM requests, with or without a client certificate.
 */
public class Http {
    private static final String TAG = "EMMCertificate";
    private static final String ASSET_PREFIX = "file:///android_asset/";

    public static HttpClient getHttpsClient(int timeout) {
        return getHttpsClient(SSLSocketFactory.getSocketFactory(), timeout);
    }

    /**
     * A client that presents the PKCS12 certificate at path, read from the app's assets for a
     * file:///android_asset/ path; null when the certificate cannot be loaded.
     */
    public static HttpClient getHttpsClientWithCert(String password, String path, int timeout, Context context) {
        InputStream in = null;
        try {
            if (path.startsWith(ASSET_PREFIX)) {
                in = context.getAssets().open(path.substring(ASSET_PREFIX.length()));
            } else {
                in = new FileInputStream(path);
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password.toCharArray());
            // The same password unlocks both the keystore and the private key inside it.
            return getHttpsClient(new SSLSocketFactory(keyStore, password), timeout);
        } catch (Exception e) {
            Log.w(TAG, "client certificate " + path + ": " + e.getMessage(), e);
            // Any failure to open, parse or unlock the certificate gives null, so callers must
            // check before using the client.
            return null;
        } finally {
            // The stream is closed on success and on failure alike; an error while closing is only
            // printed.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static HttpClient getHttpsClient(SSLSocketFactory socketFactory, int timeout) {
        HttpParams params = new BasicHttpParams();
        // The timeout is in milliseconds and bounds both the connect and each wait for data.
        HttpConnectionParams.setConnectionTimeout(params, timeout);
        HttpConnectionParams.setSoTimeout(params, timeout);
        DefaultHttpClient client = new DefaultHttpClient(params);
        // Registering https replaces the client's default https scheme; plain http keeps its
        // default.
        client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", socketFactory, 443));
        return client;
    }
}
