/*
 * Builds HTTPS connections whose trust comes from the single certificate embedded as a PEM string
 * instead of the platform trust store. postHttps parses that certificate, puts it into an empty
 * in-memory KeyStore, builds a TrustManagerFactory and a TLS SSLContext from that store, and
 * attaches the context's socket factory to a new connection. The setup is repeated on every call,
 * and no state is kept between calls. The caller receives a connection that has not yet connected,
 * or null when an early step throws.
 */
package com.fenlemex.newebsfm.common;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

public class SSLCertificateUtil {

    /**
     * PEM text read by the X.509 CertificateFactory in postHttps; the BEGIN and END lines and the
     * line breaks are part of the format it parses.
     */
    private static String SSLCertificationBase64 = "-----BEGIN CERTIFICATE-----\n" +
            "MIIGbTCCBVWgAwIBAgIQQf27F7A8FKX3WUltESl++DANBgkqhkiG9w0BAQsFADCB\n" +
            "jzELMAkGA1UEBhMCR0IxGzAZBgNVBAgTEkdyZWF0ZXIgTWFuY2hlc3RlcjEQMA4G\n" +
            "A1UEBxMHU2FsZm9yZDEYMBYGA1UEChMPU2VjdGlnbyBMaW1pdGVkMTcwNQYDVQQD\n" +
            "Ey5TZWN0aWdvIFJTQSBEb21haW4gVmFsaWRhdGlvbiBTZWN1cmUgU2VydmVyIENB\n" +
            "MB4XDTE5MTIwNDAwMDAwMFoXDTIyMDIwMTIzNTk1OVowWDEhMB8GA1UECxMYRG9t\n" +
            "YWluIENvbnRyb2wgVmFsaWRhdGVkMRwwGgYDVQQLExNDT01PRE8gU1NMIFdpbGRj\n" +
            "YXJkMRUwEwYDVQQDDAwqLmRvbmctYS5jb20wggEiMA0GCSqGSIb3DQEBAQUAA4IB\n" +
            "DwAwggEKAoIBAQDtWOYOWKtOV3YaR4kvMUwXyCQok0EiG9M8auWwpYtiF+4j3Iao\n" +
            "MgeZIPN9WtJJo1NvTm1daNa+H6JtryxT2sygkQI8y1P2Hc2MtuzkbImQWAdUJuG5\n" +
            "v5CPaWkUTpRScufzbRVB0Jv0eNahAcx4ExM9DiRMX1U6abhfHXPuVtJrMxqzMj3o\n" +
            "9RX6C/AEtqvCNY/tsS5X5EDjZcJcz9wJbtykcG4+fEy9hd2n2zke4CGfc18tkSIA\n" +
            "AMHvus+fTG6IF96SHFDx1pPZbVF9IUFfR7Hi1oOcTXbGlDLGB8qh0ZiLvLP7f+wF\n" +
            "l4ErR17LHCTqPlSVX2CwNsZC0IeU9tEYE+qlAgMBAAGjggL5MIIC9TAfBgNVHSME\n" +
            "GDAWgBSNjF7EVK2K4Xfpm/mbBeG4AY1h4TAdBgNVHQ4EFgQUN4SUl9AEKzr3cTXu\n" +
            "JM4iHjcdFXowDgYDVR0PAQH/BAQDAgWgMAwGA1UdEwEB/wQCMAAwHQYDVR0lBBYw\n" +
            "FAYIKwYBBQUHAwEGCCsGAQUFBwMCMEkGA1UdIARCMEAwNAYLKwYBBAGyMQECAgcw\n" +
            "JTAjBggrBgEFBQcCARYXaHR0cHM6Ly9zZWN0aWdvLmNvbS9DUFMwCAYGZ4EMAQIB\n" +
            "MIGEBggrBgEFBQcBAQR4MHYwTwYIKwYBBQUHMAKGQ2h0dHA6Ly9jcnQuc2VjdGln\n" +
            "by5jb20vU2VjdGlnb1JTQURvbWFpblZhbGlkYXRpb25TZWN1cmVTZXJ2ZXJDQS5j\n" +
            "cnQwIwYIKwYBBQUHMAGGF2h0dHA6Ly9vY3NwLnNlY3RpZ28uY29tMCMGA1UdEQQc\n" +
            "MBqCDCouZG9uZy1hLmNvbYIKZG9uZy1hLmNvbTCCAX0GCisGAQQB1nkCBAIEggFt\n" +
            "BIIBaQFnAHUARqVV63X6kSAwtaKJafTzfREsQXS+/Um4havy/HD+bUcAAAFu01lw\n" +
            "wgAABAMARjBEAiBg65wRR4o72zflbWx+2vfe0wWzgSzKuE1wOyG//yfryAIgdGks\n" +
            "ub59gv+rWpifzRK7ptxDrB/MJbIFli6YeYul2TYAdwBvU3asMfAxGdiZAKRRFf93\n" +
            "FRwR2QLBACkGjbIImjfZEwAAAW7TWXCzAAAEAwBIMEYCIQCD7T+M4nb1uDUbMUwE\n" +
            "9xH6dZCT3vu00wiLE83hHw/TQgIhAMmvf/e4itx5ZiBFE3Vuz4OGIRRKXlqpnFb2\n" +
            "uwpkALnMAHUAIkVFB1lVJFaWP6Ev8fdthuAjJmOtwEt/XcaDXG7iDwIAAAFu01lx\n" +
            "1AAABAMARjBEAiBx1gvyBQIfrY1M1rVXnPbO6NqcwYOKu0hCTbdJuiABswIgIg+b\n" +
            "XCYFm/65L9a8Zk2IUmpD8UtriUJ9nn1XPGHsZNkwDQYJKoZIhvcNAQELBQADggEB\n" +
            "AJ2QIbthUHOu+kx3hMIpWf0Bck4tDET/bcTfPojaWoUzeZa6o57/YuiXJjxi/ypV\n" +
            "wqjznKtUFlENHQiSC96D2gp/jItL6o13X1sdAuFsMlszTBSf1StEezm3CYKYBPpS\n" +
            "PQahjDr7XM06PQyVkVbkcsqO7Oopvd8+4kcC5FoFgMaOoVFxhL8skQ9SRjbdBiZR\n" +
            "w5XPpnL0Hj/AJu8MRBEJwdnx388bBVIo8ezzb36ExtYnG859I8qXlEWEcw/6INYB\n" +
            "E3kLutuXXyrfdDac/SVMrb1emdO8nSFMZtaMvZYa59bTohR5eMK9NP7Aqdybyli7\n" +
            "z+ZpkBeVM1L8M9oP0sxJCHE=\n" +
            "-----END CERTIFICATE-----";

    final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    /**
     * Sets the socket factory and the timeouts. Request method and I/O are left to the caller.
     * Returns null on any failure, including a non-HTTPS URL, whose cast throws.
     */
    public HttpsURLConnection postHttps(String urlString, int timeOutMilli, int readTimeOutMilli) {

        HttpsURLConnection urlConnection = null;

        try {
            // Load CAs from an InputStream
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            // 인증서를 문자열로 담고 있는 부분.
            InputStream caInput = new ByteArrayInputStream(SSLCertificationBase64.getBytes());
            X509Certificate ca;// Generate the CA Certificate from the certificate file
            // generateCertificate reads one certificate from the stream, and malformed text throws
            // into the catch, so null is returned.
            ca = (X509Certificate) cf.generateCertificate(caInput);

            // With a single entry in the store, the subject name only serves as a non-null alias.
            String alias = ca.getSubjectX500Principal().getName();
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream and password creates an empty store; a KeyStore must be
            // loaded before setCertificateEntry or that call throws.
            keyStore.load(null, null);
            keyStore.setCertificateEntry(alias, ca);

            // 생성된 인증서 Certificate TrustManagerFactory 에 대입!
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Trust managers built from this store accept only server chains that lead to the
            // embedded certificate, so a server presenting any other chain fails the handshake.
            tmf.init(keyStore);

            // Create an SSLContext that uses our TrustManager
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // leaves the default random source in use.
            context.init(null, tmf.getTrustManagers(), null);

            // 이곳에서 URL 을 연결!
            URL url = new URL(urlString);
            // openConnection sends nothing yet; the TLS handshake using this socket factory
            // happens when the caller first connects or reads.
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setSSLSocketFactory(context.getSocketFactory());
            urlConnection.setConnectTimeout(timeOutMilli);
            urlConnection.setReadTimeout(readTimeOutMilli);

        } catch (Exception e) {
            // If a timeout setter throws, as it does for a negative value, urlConnection is
            // already assigned, so the opened connection is returned rather than null.
            e.printStackTrace();
        }

        return urlConnection;
    }

}
