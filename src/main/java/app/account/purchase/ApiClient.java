/*
 * Sends form-encoded POST requests to the configured mobile API endpoint and turns each reply into
 * an ApiResponse with status, content type, first line and full body. post opens the connection
 * through openPostConnection, which builds the URL, sets the common headers and writes the body
 * from buildQueryString; post then reads the reply and always disconnects. URL and handshake
 * errors reach callers as IOExceptions, and certificate and endpoint problems are reworded into
 * localized messages. Keep-alive is off for the whole process, and each request also sends
 * Connection: close.
 */
package app.account.purchase;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.velteza.wps.R;

public class ApiClient {

    static {
        // Runs once, when the class is first used, and turns off HTTP keep-alive for every
        // HttpURLConnection in the process, not only the ones made here.
        System.setProperty("http.keepAlive", "false");
    }

    /**
     * Reads a finished connection eagerly in the constructor, so the caller can disconnect right
     * after construction; error statuses become exceptions instead of a response.
     */
    public static class ApiResponse {
        public int responseCode;
        public String responseMessage;
        public String contentType;

        /**
         * The first line of the body, or null when the body is empty.
         */
        public String firstLine;
        /**
         * All lines rejoined with the platform line separator, so the original CRLF or LF endings
         * are replaced; for a reply of A then B, firstLine is A and body is A, separator, B.
         */
        public String body;

        public ApiResponse(HttpURLConnection response) throws IOException {
            try {
                this.responseCode = response.getResponseCode();
            } catch (EOFException e) {
                // An EOFException without a message means the server closed the connection
                if (e.getMessage() != null) {
                    throw e;
                }
                throw new IOException("The remote server disconnected", e);
            }
            this.responseMessage = response.getResponseMessage();
            this.contentType = response.getContentType();
            // Any 4xx or 5xx status, such as 404 or 503, aborts with an IOException carrying the
            // code and message, so the body is never read for those.
            if (this.responseCode >= 400 && this.responseCode < 600) {
                (new StringBuilder()).append("Error ").append(this.responseCode).append(" ").append(this.responseMessage).append(" reading URL ").append(response.getURL()).toString();

                throw new IOException(
                        "The server responded with error code " + this.responseCode + " " + this.responseMessage);
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getInputStream()));

            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                if (this.firstLine == null) {
                    this.firstLine = line;
                } else {
                    sb.append(System.getProperty("line.separator"));
                }
                sb.append(line);
            }
            reader.close();
            this.body = sb.toString();
        }
    }

    /**
     * Opens a connection to the endpoint with the path parts appended and sets the common
     * request headers. No request is made yet.
     */
    public static HttpURLConnection openConnection(final String endpointName, final String... pathParts) throws IOException {
        Context context = BearApplication.instance;

        StringBuilder sbUrl = new StringBuilder();
        // The endpoint name is appended directly after the configured endpoint with no separator
        // added, and every part is followed by a slash: name x with parts a and b yields endpoint
        // + x/a/b/. Parts are not escaped.
        sbUrl.append(ReaderUtils.getMobapiEndpoint(context));
        sbUrl.append(endpointName);
        sbUrl.append("/");
        for (String part : pathParts) {
            sbUrl.append(part);
            sbUrl.append("/");
        }
        URL url = new URL(sbUrl.toString());
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        conn.setRequestProperty("Connection", "close");
        conn.setRequestProperty("User-Agent", buildUserAgent(context));
        conn.setRequestProperty("X-Bear-Interface-Language", context.getString(R.string.interface_language_code));


        return conn;
    }

    /**
     * Send a POST request to the API endpoint and read the response.
     *
     * @param endpointName the URL path segment used to select the API method.
     * @param queryParameters named request parameters for the POST
     *
     */

    public static ApiResponse post(final String endpointName,
                            List<Pair<String, String>> queryParameters)
            throws IOException {

        HttpURLConnection response;

        try {
            // Building the URL and writing the body both happen in this call, so URL and handshake
            // errors come from here; status and read errors come later from ApiResponse and are
            // not reworded.
            response = openPostConnection(endpointName, queryParameters);
        } catch (MalformedURLException mue) {

            String message = String.format(
                    BearApplication.instance.getString(R.string.error_invalid_mobapi_setting_fmt),
                    ReaderUtils.getMobapiEndpoint(BearApplication.instance));

            throw new IOException(message, mue);
        } catch (SSLHandshakeException sslError) {

            String errMessage = sslError.getMessage();
            // An untrusted certificate chain is recognised only by this text in the handshake
            // message, and the localized message names the host from getApiHost.
            if (errMessage.contains("Trust anchor for certification path not found")) {
                String message = String.format(
                        BearApplication.instance.getString(R.string.error_invalid_certificate_fmt),
                        getApiHost());

                throw new IOException(message, sslError);
            }

            // Walks the cause chain, starting at the handshake exception itself, until it finds a
            // CertificateNotYetValidException or runs out of causes; reason is non-null afterwards
            // only when one was found.
            Throwable reason = sslError;
            while (! CertificateNotYetValidException.class.isInstance(reason)) {
                reason = reason.getCause();
                if (reason == null) {
                    break;
                }
            }
            if (reason != null) {
                String message = String.format(
                        BearApplication.instance.getString(R.string.error_certificate_future_start_fmt),
                        getApiHost());

                throw new IOException(message, sslError);
            }

            // Same walk for an expired certificate; the not-yet-valid check above wins if both
            // appear in the chain.
            reason = sslError;
            while (! CertificateExpiredException.class.isInstance(reason)) {
                reason = reason.getCause();
                if (reason == null) {
                    break;
                }
            }
            if (reason != null) {
                String message = String.format(
                        BearApplication.instance.getString(R.string.error_certificate_expired_fmt),
                        getApiHost());

                throw new IOException(message, sslError);
            }

            // Any other handshake failure is passed on unchanged
            throw sslError;
        }

        try {
            // The finally block disconnects whether the response was read fully or the constructor
            // threw, for example on a 500 status.
            return new ApiResponse(response);
        } finally {
            response.disconnect();
        }
    }

    public static String getApiHost() throws MalformedURLException {
        return new URL(ReaderUtils.getMobapiEndpoint(BearApplication.instance)).getHost();
    }

    /**
     * Open a connection to the API endpoint and write the POST request body.
     * The connection is disconnected if writing fails.
     *
     * @param endpointName the URL path segment used to select the API method.
     * @param queryParameters request parameters passed in the POST request body
     *
     * @return an HttpURLConnection whose request body has been sent
     */
    public static HttpURLConnection openPostConnection(final String endpointName,
                                                        List<Pair<String, String>> queryParameters)
            throws IOException {
        Context context = BearApplication.instance;

        HttpURLConnection conn;

        StringBuilder sbUrl = new StringBuilder();
        // Unlike openConnection, no path parts are added, so the URL is always endpoint +
        // endpointName + slash.
        sbUrl.append(ReaderUtils.getMobapiEndpoint(context));
        sbUrl.append(endpointName);
        sbUrl.append("/");

        URL url = new URL(sbUrl.toString());
        conn = (HttpURLConnection) url.openConnection();

        try {

            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("User-Agent", buildUserAgent(context));

            conn.setRequestProperty("X-Bear-Interface-Language",
                    context.getString(R.string.interface_language_code));

            conn.setDoOutput(true);
            String queryData = buildQueryString(queryParameters);
            // The length in chars equals the length in bytes because buildQueryString output is
            // fully percent-encoded ASCII and the writer below encodes as ASCII; with a mismatch,
            // the fixed-length stream would fail.
            conn.setFixedLengthStreamingMode(queryData.length());

            OutputStream out = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "ascii"));
            writer.write(queryData);
            writer.flush();
            writer.close();
            out.close();

            return conn;
        } catch (IOException e) {
            // On any write failure the connection is dropped before rethrowing, so callers own a
            // connection only when one is returned.
            conn.disconnect();
            throw e;
        }
    }

    /**
     * Builds a string such as pkg/1.2 (vc: 12) HttpURLConnection Android/<release> (codename: REL;
     * inc: <incremental>; sdk:30); if the package info is not found, the version part reads
     * UNAVAILABLE.
     */
    public static String buildUserAgent(Context context) {

        StringBuilder agent = new StringBuilder();
        agent.append(context.getPackageName());
        agent.append("/");
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    0);
            agent.append(packageInfo.versionName);
            agent.append(" (vc: ");
            agent.append(packageInfo.versionCode);
            agent.append(")");
        } catch (PackageManager.NameNotFoundException nnfe) {
            agent.append("UNAVAILABLE");
        }

        return agent.append(" HttpURLConnection Android/").append(Build.VERSION.RELEASE)
                .append(" (codename: ").append(Build.VERSION.CODENAME)
                .append("; inc: ").append(Build.VERSION.INCREMENTAL)
                .append("; sdk:").append(Build.VERSION.SDK_INT)
                .append(")").toString();
    }

    /**
     * Joins the pairs as name=value with & between them, each side URL-encoded as UTF-8: pairs a=x
     * y and b=é give a=x+y&b=%C3%A9, and an empty list gives an empty string.
     */
    public static String buildQueryString(List<Pair<String, String>> queryParameters) throws UnsupportedEncodingException {

        StringBuilder queryString = new StringBuilder();

        boolean firstParam = true;
        for (Pair<String, String> queryParam : queryParameters) {

            if (firstParam) {
                firstParam = false;
            } else {
                queryString.append("&");
            }
            queryString.append(URLEncoder.encode(queryParam.first, "utf-8"));
            queryString.append("=");
            queryString.append(URLEncoder.encode(queryParam.second, "utf-8"));
        }

        return queryString.toString();
    }
}
