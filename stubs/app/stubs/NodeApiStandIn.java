/*
 * STAND-IN for the wallet's node API server (api.wallet.example), which cannot be had here.
 * It serves HTTPS on 127.0.0.1:443 with its own self-signed certificate (stubs/node-api.p12);
 * stubs/hosts and the JVM settings in pom.xml point the host name at it and pin its certificate.
 * The chain is a small in-memory ledger loaded from stubs/ledger.json: unspent outputs and history
 * per address, chain height, peers and fee rate. Every answer is computed from that ledger, and a
 * broadcast transaction is parsed, its signatures checked, and then spent into the ledger.
 */
package app.stubs;

import app.wallet.AddressCodec;
import app.wallet.KeyEncryptor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves an in-memory ledger over HTTPS and lets tests change it directly. Each start() call
 * reloads the ledger from disk, discarding earlier credits and broadcasts, but builds the server
 * only when none is running. Building it also replaces the JVM's default HTTPS socket factory, so
 * every HttpsURLConnection opened afterwards accepts only a server whose first certificate equals
 * the stored one. Requests pass through handle(), which takes the same class lock as the public
 * synchronized methods; an unmatched path gives 404 and any exception gives 400 with an error
 * message. Outputs and history rows added by a broadcast carry height 0 and report zero
 * confirmations until credit() mines a block, which gives every height-0 row the new height.
 */
public final class NodeApiStandIn {
    private static final char[] STORE_PASSWORD = "node-api-stand-in".toCharArray();
    private static final X9ECParameters CURVE = CustomNamedCurves.getByName("secp256k1");

    private static HttpsServer server;
    private static JSONObject ledger;
    /** Per address: its unspent outputs and its history, newest first. */
    private static final Map<String, List<JSONObject>> UTXOS = new LinkedHashMap<>();
    private static final Map<String, List<JSONObject>> HISTORY = new LinkedHashMap<>();
    private static int credits;

    private NodeApiStandIn() {
    }

    /** Starts the server once and loads the ledger anew from stubs/ledger.json. */
    public static synchronized HttpsServer start() throws Exception {
        load();
        if (server == null) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream("stubs/node-api.p12")) {
                keys.load(in, STORE_PASSWORD);
            }
            // The first TLS provider serves both sides: under Robolectric that is Conscrypt, since
            // the JDK's own TLS cannot start once Conscrypt answers for EC parameters.
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, STORE_PASSWORD);
            SSLContext serverContext = SSLContext.getInstance("TLS");
            serverContext.init(keyManagers.getKeyManagers(), null, null);
            // The JVM trusts this certificate, as the phone would trust the real server's.
            X509Certificate certificate = (X509Certificate) keys.getCertificate("node-api");
            SSLContext clientContext = SSLContext.getInstance("TLS");
            clientContext.init(null, new TrustManager[] {new X509TrustManager() {
                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    if (!certificate.equals(chain[0])) {
                        throw new CertificateException("Not the node API stand-in's certificate.");
                    }
                }

                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    throw new CertificateException("No client certificates.");
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[] {certificate};
                }
            }}, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());

            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
            server.createContext("/api/", NodeApiStandIn::handle);
            server.start();
        }
        return server;
    }

    /** Stops the server, so the API is unreachable until start() is called again. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void load() throws Exception {
        ledger = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/ledger.json")), StandardCharsets.UTF_8));
        UTXOS.clear();
        HISTORY.clear();
        JSONObject addresses = ledger.getJSONObject("addresses");
        for (Iterator<String> it = addresses.keys(); it.hasNext(); ) {
            String address = it.next();
            JSONObject account = addresses.getJSONObject(address);
            UTXOS.put(address, list(account.getJSONArray("utxos")));
            HISTORY.put(address, list(account.getJSONArray("history")));
        }
    }

    private static List<JSONObject> list(JSONArray array) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            out.add(array.getJSONObject(i));
        }
        return out;
    }

    /** Sets the node's block and header counts, so the sync progress is blocks / headers. */
    public static synchronized void setChain(long blocks, long headers) throws Exception {
        ledger.put("blocks", blocks).put("headers", headers);
    }

    /**
     * Mines a block, as the node would: the transactions waiting in the mempool are confirmed in
     * it, and its coinbase credits one output to the address. Returns the coinbase txid.
     */
    public static synchronized String credit(String address, long satoshis) throws Exception {
        long height = ledger.getLong("blocks") + 1;
        ledger.put("blocks", height).put("headers", Math.max(height, ledger.getLong("headers")));
        for (Map<String, List<JSONObject>> table : Arrays.asList(UTXOS, HISTORY)) {
            for (List<JSONObject> rows : table.values()) {
                for (JSONObject row : rows) {
                    if (row.getLong("height") == 0) {
                        row.put("height", height);
                    }
                }
            }
        }
        String txid = txid(("coinbase " + height + " " + address + " " + satoshis + " " + ++credits).getBytes(StandardCharsets.UTF_8));
        addOutput(address, txid, 0, satoshis, height);
        addHistory(address, txid, satoshis, height, "received");
        return txid;
    }

    public static synchronized long balance(String address) throws Exception {
        long total = 0;
        for (JSONObject utxo : UTXOS.getOrDefault(address, new ArrayList<>())) {
            total += utxo.getLong("amountSatoshis");
        }
        return total;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject body;
        try {
            synchronized (NodeApiStandIn.class) {
                body = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), exchange.getRequestBody());
            }
            if (body == null) {
                status = 404;
                body = new JSONObject().put("error", "Not found.");
            }
        } catch (Exception e) {
            status = 400;
            body = error(e.getMessage() == null ? e.toString() : e.getMessage());
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The query string, the "_" cache-buster among it, is not part of the path and is ignored. */
    private static JSONObject answer(String method, String path, InputStream request) throws Exception {
        String[] parts = path.split("/");
        if ("GET".equals(method) && "/api/status".equals(path)) {
            long blocks = ledger.getLong("blocks");
            long headers = ledger.getLong("headers");
            return new JSONObject().put("online", ledger.getBoolean("online")).put("chain", ledger.getString("chain"))
                    .put("blocks", blocks).put("headers", headers)
                    .put("progress", headers == 0 ? 0.0 : (double) blocks / headers).put("peers", ledger.getInt("peers"));
        }
        if ("GET".equals(method) && "/api/fee".equals(path)) {
            return new JSONObject().put("feePerKbSatoshis", ledger.getLong("feePerKbSatoshis"));
        }
        if ("GET".equals(method) && parts.length == 5 && "address".equals(parts[2])) {
            String address = parts[3];
            AddressCodec.decodeAddress(address);
            if ("balance".equals(parts[4])) {
                return new JSONObject().put("address", address).put("balanceSatoshis", balance(address));
            }
            if ("utxos".equals(parts[4])) {
                JSONArray utxos = new JSONArray();
                for (JSONObject utxo : UTXOS.getOrDefault(address, new ArrayList<>())) {
                    utxos.put(new JSONObject().put("txid", utxo.getString("txid")).put("vout", utxo.getInt("vout"))
                            .put("amountSatoshis", utxo.getLong("amountSatoshis")));
                }
                return new JSONObject().put("utxos", utxos);
            }
            if ("txs".equals(parts[4])) {
                JSONArray txs = new JSONArray();
                for (JSONObject tx : HISTORY.getOrDefault(address, new ArrayList<>())) {
                    long height = tx.getLong("height");
                    txs.put(new JSONObject().put("txid", tx.getString("txid")).put("time", tx.getLong("time"))
                            .put("amount", BigDecimal.valueOf(tx.getLong("amountSatoshis"), 8).toPlainString())
                            .put("confirmations", height == 0 ? 0 : ledger.getLong("blocks") - height + 1)
                            .put("type", tx.getString("type")));
                }
                return new JSONObject().put("transactions", txs);
            }
        }
        if ("POST".equals(method) && "/api/tx/broadcast".equals(path)) {
            return new JSONObject().put("txid", broadcast(new JSONObject(new String(request.readAllBytes(), StandardCharsets.UTF_8)).getString("hex")));
        }
        return null;
    }

    /**
     * Checks a legacy transaction against the ledger and applies it: each input an unspent output
     * of the address its public key hashes to, signed over the legacy SIGHASH_ALL digest, and the
     * outputs no more than the inputs.
     */
    private static String broadcast(String hex) throws Exception {
        byte[] raw = new BigInteger("01" + hex, 16).toByteArray();
        raw = Arrays.copyOfRange(raw, 1, raw.length);
        ByteBuffer in = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        int version = in.getInt();
        int inputCount = (int) varInt(in);
        byte[][] prevTxids = new byte[inputCount][];
        int[] vouts = new int[inputCount];
        byte[][] scriptSigs = new byte[inputCount][];
        int[] sequences = new int[inputCount];
        for (int i = 0; i < inputCount; i++) {
            prevTxids[i] = bytes(in, 32);
            vouts[i] = in.getInt();
            scriptSigs[i] = bytes(in, (int) varInt(in));
            sequences[i] = in.getInt();
        }
        int outputCount = (int) varInt(in);
        long[] values = new long[outputCount];
        byte[][] scripts = new byte[outputCount][];
        for (int i = 0; i < outputCount; i++) {
            values[i] = in.getLong();
            scripts[i] = bytes(in, (int) varInt(in));
        }
        int lockTime = in.getInt();
        if (in.hasRemaining() || inputCount == 0 || outputCount == 0) {
            throw new IllegalArgumentException("Malformed transaction.");
        }

        Map<String, Long> spentBy = new LinkedHashMap<>();
        Set<String> outpoints = new HashSet<>();
        JSONObject[] spent = new JSONObject[inputCount];
        String[] owners = new String[inputCount];
        long inputTotal = 0;
        for (int i = 0; i < inputCount; i++) {
            String prevTxid = toHex(reverse(prevTxids[i]));
            if (!outpoints.add(prevTxid + ":" + vouts[i])) {
                throw new IllegalArgumentException("Input " + i + " spends an output twice.");
            }
            ByteBuffer script = ByteBuffer.wrap(scriptSigs[i]);
            byte[] signature = bytes(script, script.get() & 0xff);
            byte[] publicKey = bytes(script, script.get() & 0xff);
            if (script.hasRemaining() || signature[signature.length - 1] != 1) {
                throw new IllegalArgumentException("Input " + i + " has an unsupported script.");
            }
            String owner = AddressCodec.encodeBase58Check(48, hash160(publicKey));
            for (JSONObject utxo : UTXOS.getOrDefault(owner, new ArrayList<>())) {
                if (utxo.getString("txid").equals(prevTxid) && utxo.getInt("vout") == vouts[i]) {
                    spent[i] = utxo;
                }
            }
            if (spent[i] == null) {
                throw new IllegalArgumentException("Input " + i + " is not an unspent output of " + owner + ".");
            }
            ByteArrayOutputStream preimage = new ByteArrayOutputStream();
            KeyEncryptor.writeUint32(preimage, version);
            KeyEncryptor.writeVarInt(preimage, inputCount);
            for (int j = 0; j < inputCount; j++) {
                byte[] subScript = j == i ? KeyEncryptor.p2pkhScript(hash160(publicKey)) : new byte[0];
                preimage.writeBytes(prevTxids[j]);
                KeyEncryptor.writeUint32(preimage, vouts[j]);
                KeyEncryptor.writeVarInt(preimage, subScript.length);
                preimage.writeBytes(subScript);
                KeyEncryptor.writeUint32(preimage, sequences[j]);
            }
            KeyEncryptor.writeVarInt(preimage, outputCount);
            for (int k = 0; k < outputCount; k++) {
                KeyEncryptor.writeOutput(preimage, values[k], scripts[k]);
            }
            KeyEncryptor.writeUint32(preimage, lockTime);
            KeyEncryptor.writeUint32(preimage, 1);
            if (!verify(sha256d(preimage.toByteArray()), Arrays.copyOf(signature, signature.length - 1), publicKey)) {
                throw new IllegalArgumentException("Input " + i + " has an invalid signature.");
            }
            owners[i] = owner;
            inputTotal += spent[i].getLong("amountSatoshis");
            spentBy.merge(owner, spent[i].getLong("amountSatoshis"), Long::sum);
        }
        long outputTotal = 0;
        String[] recipients = new String[outputCount];
        for (int k = 0; k < outputCount; k++) {
            byte[] script = scripts[k];
            if (script.length != 25 || !Arrays.equals(script, KeyEncryptor.p2pkhScript(Arrays.copyOfRange(script, 3, 23)))
                    || values[k] <= 0) {
                throw new IllegalArgumentException("Output " + k + " is not a payment to an address.");
            }
            recipients[k] = AddressCodec.encodeBase58Check(48, Arrays.copyOfRange(script, 3, 23));
            outputTotal += values[k];
        }
        if (outputTotal > inputTotal) {
            throw new IllegalArgumentException("Outputs exceed inputs.");
        }

        String txid = txid(raw);
        for (int i = 0; i < inputCount; i++) {
            UTXOS.get(owners[i]).remove(spent[i]);
        }
        Map<String, Long> receivedBy = new LinkedHashMap<>();
        for (int k = 0; k < outputCount; k++) {
            addOutput(recipients[k], txid, k, values[k], 0);
            receivedBy.merge(recipients[k], values[k], Long::sum);
        }
        for (Map.Entry<String, Long> sender : spentBy.entrySet()) {
            long back = receivedBy.getOrDefault(sender.getKey(), 0L);
            addHistory(sender.getKey(), txid, sender.getValue() - back, 0, "sent");
        }
        for (Map.Entry<String, Long> recipient : receivedBy.entrySet()) {
            if (!spentBy.containsKey(recipient.getKey())) {
                addHistory(recipient.getKey(), txid, recipient.getValue(), 0, "received");
            }
        }
        return txid;
    }

    private static void addOutput(String address, String txid, int vout, long satoshis, long height) throws Exception {
        UTXOS.computeIfAbsent(address, a -> new ArrayList<>()).add(new JSONObject().put("txid", txid).put("vout", vout)
                .put("amountSatoshis", satoshis).put("height", height));
    }

    private static void addHistory(String address, String txid, long satoshis, long height, String type) throws Exception {
        HISTORY.computeIfAbsent(address, a -> new ArrayList<>()).add(0, new JSONObject().put("txid", txid)
                .put("time", System.currentTimeMillis() / 1000L).put("amountSatoshis", satoshis).put("height", height).put("type", type));
    }

    private static boolean verify(byte[] digest, byte[] der, byte[] publicKey) {
        try {
            ASN1Sequence sequence = ASN1Sequence.getInstance(der);
            ECDSASigner signer = new ECDSASigner();
            signer.init(false, new ECPublicKeyParameters(CURVE.getCurve().decodePoint(publicKey),
                    new ECDomainParameters(CURVE.getCurve(), CURVE.getG(), CURVE.getN(), CURVE.getH())));
            return signer.verifySignature(digest, ASN1Integer.getInstance(sequence.getObjectAt(0)).getValue(),
                    ASN1Integer.getInstance(sequence.getObjectAt(1)).getValue());
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static byte[] hash160(byte[] publicKey) {
        byte[] sha = AddressCodec.sha256(publicKey);
        RIPEMD160Digest ripe = new RIPEMD160Digest();
        ripe.update(sha, 0, sha.length);
        byte[] out = new byte[20];
        ripe.doFinal(out, 0);
        return out;
    }

    private static byte[] sha256d(byte[] data) {
        return AddressCodec.sha256(AddressCodec.sha256(data));
    }

    /** Double SHA-256, shown in reversed byte order. */
    private static String txid(byte[] raw) {
        return toHex(reverse(sha256d(raw)));
    }

    private static long varInt(ByteBuffer in) {
        int first = in.get() & 0xff;
        return first < 0xfd ? first : first == 0xfd ? in.getShort() & 0xffff : first == 0xfe ? in.getInt() & 0xffffffffL : in.getLong();
    }

    private static byte[] bytes(ByteBuffer in, int length) {
        byte[] out = new byte[length];
        in.get(out);
        return out;
    }

    private static byte[] reverse(byte[] bytes) {
        byte[] out = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            out[i] = bytes[bytes.length - 1 - i];
        }
        return out;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format("%02x", b & 0xff));
        }
        return out.toString();
    }
}
