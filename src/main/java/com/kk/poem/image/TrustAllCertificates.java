/*
 * Wraps the platform's default X509 trust manager and installs it as the TLS trust manager for new
 * HttpsURLConnection instances. loadPlatformTrustManager finds the delegate when each instance is
 * built. The check methods forward to that delegate through requireDelegate, which rejects every
 * chain with a CertificateException when no delegate was found. installTrustAll builds a TLS
 * SSLContext from one shared instance and sets its socket factory as the process-wide default.
 */
package com.kk.poem.image;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Checks SSL certificates with the platform's default trust manager.
 */
public class TrustAllCertificates implements X509TrustManager {

    private static final X509Certificate[] noCertificates = new X509Certificate[0];

    /**
     * Set once per instance; it is null if the factory fails to initialise or returns no
     * X509TrustManager.
     */
    private final X509TrustManager delegate = loadPlatformTrustManager();

    private static X509TrustManager loadPlatformTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trusted certificates.
            factory.init((KeyStore) null);
            // Only the first X509TrustManager returned is used.
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Turns a missing delegate into a rejection, so no chain is accepted when the platform manager
     * could not be loaded.
     */
    private X509TrustManager requireDelegate() throws CertificateException {
        if (delegate == null) {
            throw new CertificateException("No default trust manager available");
        }
        return delegate;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        requireDelegate().checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        requireDelegate().checkServerTrusted(chain, authType);
    }

    public boolean isClientTrusted(X509Certificate[] cert) {
        if (cert == null || cert.length == 0) {
            return false;
        }
        try {
            // The leaf certificate's key algorithm, for example "RSA", is passed as authType; a
            // failed check or a missing delegate yields false.
            requireDelegate().checkClientTrusted(cert, cert[0].getPublicKey().getAlgorithm());
            return true;
        } catch (CertificateException e) {
            return false;
        }
    }

    public boolean isServerTrusted(X509Certificate[] cert) {
        if (cert == null || cert.length == 0) {
            return false;
        }
        try {
            requireDelegate().checkServerTrusted(cert, cert[0].getPublicKey().getAlgorithm());
            return true;
        } catch (CertificateException e) {
            return false;
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // With no delegate, an empty array is returned, so no issuers are advertised.
        return delegate != null ? delegate.getAcceptedIssuers() : noCertificates;
    }


    private static TrustManager[] trustManagers;

    public static void installTrustAll() {
        // The array is built once and reused on later calls, but a new SSLContext is still made on
        // each call.
        if (trustManagers == null)
            trustManagers = new TrustManager[]{ new TrustAllCertificates() };
        SSLContext context = null;
        try {
            context = SSLContext.getInstance("TLS");
            context.init(null, trustManagers, new SecureRandom());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

}
