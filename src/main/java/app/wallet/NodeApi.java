/*
 * Talks to a wallet node's HTTPS JSON API: it fetches an address's balance, transaction history
 * and unspent outputs, reads network status, and posts transactions for broadcast. Every request
 * is built by openApiConnection, which sets timeouts, headers and disabled caching. Every reply
 * passes through readJson, which checks the server certificate pin, reads the body and turns
 * non-2xx statuses or unparsable bodies into IllegalStateException. The fetch methods wrap any
 * failure, including an "error" field in the reply, in an IllegalStateException naming the sync
 * that failed.
 */
package app.wallet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONArray;
import org.json.JSONObject;

import app.net.UrlUtils;

public final class NodeApi {
    /**
     * Returns the balance in satoshis and prefers the integer balanceSatoshis field. Otherwise the
     * decimal balance string is shifted eight places, so "1.5" becomes 150000000, and a missing
     * balance gives 0. longValue drops any digits past the eighth decimal. The "error"
     * IllegalStateException is caught below and becomes the cause of the wrapper.
     */
    public static long fetchBalance(String address) {
        try {
            // The address is URL-encoded before it goes into the path. Encoding by charset name
            // declares a checked exception, which the catch also covers.
            JSONObject json = getJson("/api/address/" + URLEncoder.encode(address, "UTF-8") + "/balance");
            if (json.has("error")) {
                throw new IllegalStateException(json.getString("error"));
            }
            if (json.has("balanceSatoshis")) {
                return json.getLong("balanceSatoshis");
            }
            String amount = json.optString("balance", "0");
            return new BigDecimal(amount).movePointRight(8).longValue();
        } catch (Exception ex) {
            throw new IllegalStateException("API balance sync failed.", ex);
        }
    }

    public static NetworkStats fetchStatus() {
        try {
            JSONObject json = getJson("/api/status");
            if (json.has("error")) {
                throw new IllegalStateException(json.getString("error"));
            }
            // Missing fields default to offline, zero counts and zero progress rather than
            // failing.
            return new NetworkStats(
                    json.optBoolean("online", false),
                    json.optLong("blocks", 0),
                    json.optLong("headers", 0),
                    json.optDouble("progress", 0.0),
                    json.optInt("peers", 0)
            );
        } catch (Exception ex) {
            throw new IllegalStateException("API status sync failed.", ex);
        }
    }

    /**
     * Returns a raw list of TransactionRecord, and a reply without a transactions array yields an
     * empty list. Amounts stay strings and default to "0.00000000".
     */
    public static ArrayList fetchTransactions(String address) {
        try {
            JSONObject json = getJson("/api/address/" + URLEncoder.encode(address, "UTF-8") + "/txs");
            if (json.has("error")) {
                throw new IllegalStateException(json.getString("error"));
            }
            ArrayList result = new ArrayList();
            JSONArray txs = json.optJSONArray("transactions");
            if (txs == null) {
                return result;
            }
            int i = 0;
            while (i < txs.length()) {
                JSONObject item = txs.getJSONObject(i);
                // The type is lowercased with Locale.US so the result does not depend on the
                // device locale, as with the Turkish dotted and dotless i.
                result.add(
                        new TransactionRecord(
                                item.optLong("time", 0),
                                item.optString("amount", "0.00000000"),
                                item.optInt("confirmations", 0),
                                item.optString("type", "").toLowerCase(Locale.US)
                        )
                );
                ++i;
            }
            return result;
        } catch (Exception ex) {
            throw new IllegalStateException("API transaction history sync failed.", ex);
        }
    }

    /**
     * Unlike fetchTransactions, a missing utxos array or a missing txid, vout or amount field
     * throws and fails the whole call. Each amount comes from amountSatoshis when present, and
     * otherwise from the decimal amount string, converted as in fetchBalance.
     */
    public static ArrayList fetchUtxos(String address) {
        try {
            JSONObject json = getJson("/api/address/" + URLEncoder.encode(address, "UTF-8") + "/utxos");
            if (json.has("error")) {
                throw new IllegalStateException(json.getString("error"));
            }
            ArrayList result = new ArrayList();
            int i = 0;
            // The array is looked up again on every iteration.
            while (i < json.getJSONArray("utxos").length()) {
                JSONObject item = json.getJSONArray("utxos").getJSONObject(i);
                long amountSatoshis = item.has("amountSatoshis")
                        ? item.getLong("amountSatoshis")
                        : new BigDecimal(item.getString("amount")).movePointRight(8).longValue();
                result.add(new Utxo(item.getString("txid"), item.getInt("vout"), amountSatoshis));
                ++i;
            }
            return result;
        } catch (Exception ex) {
            throw new IllegalStateException("API UTXO sync failed.", ex);
        }
    }

    /**
     * Issues a GET on the given path and returns the parsed reply. The certificate pin, HTTP
     * status and JSON validity are all checked in readJson.
     */
    public static JSONObject getJson(String path) throws IOException, NoSuchAlgorithmException, CertificateEncodingException {
        // Timestamp parameter defeats intermediate caches
        String cacheBuster = path + (path.contains("?") ? "&" : "?") + "_=" + System.currentTimeMillis();
        // For example, "/api/status" becomes "/api/status?_=" plus the current milliseconds, and a
        // path that already holds "?" gets "&_=" instead.
        HttpURLConnection connection = openApiConnection(cacheBuster);
        connection.setRequestMethod("GET");
        return readJson(connection);
    }

    /**
     * Builds an unconnected connection with 12-second connect and read timeouts and JSON and
     * no-cache headers. Callers set the method and any body, and the pin is checked later, once
     * the TLS session exists.
     */
    public static HttpURLConnection openApiConnection(String path) throws IOException {
        URL url = new URL(UrlUtils.join("https://api.wallet.example", path));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(12000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("X-API-Key", "YOUR_API_KEY");
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("Pragma", "no-cache");
        connection.setUseCaches(false);
        return connection;
    }

    /**
     * Posts the payload as UTF-8 JSON and returns the parsed reply. connect runs first so the
     * server certificate is pinned before any transaction bytes are written. Checked exceptions
     * are rethrown unchanged but undeclared, so callers can receive an IOException without a
     * throws clause.
     */
    public static JSONObject broadcastTransaction(JSONObject payload) {
        HttpURLConnection connection;
        try {
            connection = openApiConnection("/api/tx/broadcast");
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            connection.connect();
            verifyCertificatePin(connection);
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(payload.toString().getBytes(StandardCharsets.UTF_8));
            }
            return readJson(connection);
        } catch (CertificateEncodingException localCertificateEncodingException) {
            throw NodeApi.rethrowUnchecked(localCertificateEncodingException);
        } catch (NoSuchAlgorithmException localNoSuchAlgorithmException) {
            throw NodeApi.rethrowUnchecked(localNoSuchAlgorithmException);
        } catch (IOException localIOException) {
            throw NodeApi.rethrowUnchecked(localIOException);
        }
    }

    /**
     * getResponseCode completes the request, which makes the server certificates available, so the
     * pin is checked before any of the body is read.
     */
    public static JSONObject readJson(HttpURLConnection connection) throws IOException, NoSuchAlgorithmException, CertificateEncodingException {
        int status = connection.getResponseCode();
        verifyCertificatePin(connection);
        StringBuilder body = new StringBuilder();
        // The reader and the connection are released once the body is read, or its reading fails.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream(),
                StandardCharsets.UTF_8
        ))) {
            String line;
            // readLine strips line terminators, so a multi-line body is joined without separators.
            // JSON meaning is unchanged, since raw newlines can only sit between tokens.
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
        } finally {
            connection.disconnect();
        }
        // Non-2xx replies fail here with the condensed body in the message, after the connection
        // has been released.
        if (status < 200 || status >= 300) {
            throw new IllegalStateException("API HTTP " + status + ": " + condense(body.toString()));
        }
        try {
            return new JSONObject(body.toString());
        } catch (Exception ex) {
            throw new IllegalStateException("API returned invalid JSON: " + condense(body.toString()), ex);
        }
    }

    // Strips markup and whitespace from a response body and caps it for error messages
    public static String condense(String value) {
        // &amp; is decoded last so "&amp;lt;" ends as "&lt;" rather than "<". A null value gives
        // an empty string.
        String clean = value == null ? "" : value
                .replaceAll("<[^>]+>", " ")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&amp;", "&")
                .replaceAll("\\s+", " ")
                .trim();
        // Anything longer than 220 characters is cut to 220 and followed by "...".
        return clean.length() > 220 ? clean.substring(0, 220) + "..." : clean;
    }

    // Requires HTTPS to the expected host and pins the leaf certificate by its SHA-256 fingerprint
    public static void verifyCertificatePin(HttpURLConnection connection) throws NoSuchAlgorithmException, CertificateEncodingException, SSLPeerUnverifiedException {
        // A plain HTTP connection fails outright, before any certificate is examined.
        if (!(connection instanceof HttpsURLConnection)) {
            throw new IllegalStateException("API connection must use HTTPS.");
        }
        HttpsURLConnection https = (HttpsURLConnection) connection;
        if (!"api.wallet.example".equalsIgnoreCase(https.getURL().getHost())) {
            throw new IllegalStateException("Unexpected API host.");
        }
        // getServerCertificates throws SSLPeerUnverifiedException when the peer is unverified, and
        // index 0 holds the server's own certificate.
        Certificate[] certificates = https.getServerCertificates();
        if (certificates == null || certificates.length == 0) {
            throw new IllegalStateException("API certificate is missing.");
        }
        byte[] encoded = certificates[0].getEncoded();
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(encoded);
        StringBuilder actualPin = new StringBuilder(digest.length * 2);
        int i = 0;

        while (i < digest.length) {
            // Two lowercase hex digits per byte give a 64-character string for SHA-256.
            actualPin.append(String.format(Locale.US, "%02x", digest[i] & 255));
            ++i;
        }
        // The expected pin can be replaced through the telbeto.api.pin system property, and the
        // comparison ignores case, so an uppercase pin also matches.
        if (!System.getProperty("telbeto.api.pin", "836433bb2731f9f44740f19f3e33518c68c2f8fd05fec20c88758c203ce276a9").equalsIgnoreCase(actualPin.toString())) {
            throw new IllegalStateException("API certificate pin mismatch.");
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call sites, so the compiler demands no
        // declaration, while the erased cast lets the original checked exception through
        // unchanged. The RuntimeException return type lets callers write throw, which tells the
        // compiler the branch ends.
        throw (T) thrown;
    }
}
