/*
 * Stand-in for a Riak node, which no registry here serves: an in-memory node on this machine that
 * answers what riak-client 1.4.4 sends for this project. Protocol buffers (get, put with siblings
 * and vclocks, delete, exact-match secondary index on *_bin, list keys: all the client sends, no
 * handshake among them) are read and written with the client jar's own message classes; over HTTP it keeps the
 * bucket properties the client writes (allow_mult decides whether siblings are kept). Everything is computed from what was
 * stored while it runs.
 * Run: java RiakStandIn <protocol buffers port> <http port>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import shaded.com.bash.riak.protobuf.RiakKvPB;
import shaded.com.bash.riak.protobuf.RiakPB;
import shaded.com.google.protobuf.ByteString;
import shaded.com.google.protobuf.MessageLite;

public class RiakStandIn {

    /** A key's siblings and the version its vclock names. */
    private static class StoredObject {
        long version;
        List<RiakKvPB.RpbContent> siblings = new ArrayList<>();
    }

    private final Map<String, Map<String, StoredObject>> buckets = new HashMap<>();
    private final Map<String, Map<String, Object>> bucketProps = new HashMap<>();

    public static void main(String[] args) throws Exception {
        final RiakStandIn node = new RiakStandIn();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[1])), 0);
        http.createContext("/", node::handleHttp);
        http.start();
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("Riak stand-in listening on 127.0.0.1:" + args[0] + " and :" + args[1]);
        while (true) {
            final Socket socket = server.accept();
            new Thread(() -> node.serve(socket)).start();
        }
    }

    // ------------------------------------------------------------------ HTTP: bucket properties

    private static final Pattern BUCKET_PATH = Pattern.compile("/(?:riak|buckets)/([^/?]+)");
    private static final Pattern PROPERTY = Pattern.compile("\"(allow_mult|last_write_wins|n_val|r|w)\"\\s*:\\s*(\"?[\\w]+\"?)");

    private void handleHttp(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher path = BUCKET_PATH.matcher(exchange.getRequestURI().getPath());
        int status = 404;
        // Only PUT and POST are handled, and only the five listed properties are kept. Any other
        // method, including a GET of bucket properties, which Riak answers with JSON, gets 404.
        if (path.find() && (exchange.getRequestMethod().equals("PUT") || exchange.getRequestMethod().equals("POST"))) {
            String bucket = java.net.URLDecoder.decode(path.group(1), StandardCharsets.UTF_8);
            synchronized (this) {
                Map<String, Object> props = bucketProps.computeIfAbsent(bucket, b -> new TreeMap<>());
                Matcher property = PROPERTY.matcher(body);
                while (property.find()) {
                    props.put(property.group(1), property.group(2).replace("\"", ""));
                }
            }
            status = 204;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private synchronized boolean allowMult(String bucket) {
        Map<String, Object> props = bucketProps.get(bucket);
        return props != null && "true".equals(String.valueOf(props.get("allow_mult")));
    }

    // ------------------------------------------------------------------ protocol buffers

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (true) {
                int length = in.readInt();
                int code = in.read();
                byte[] message = new byte[length - 1];
                in.readFully(message);
                try {
                    answer(code, message, out);
                } catch (Exception e) {
                    send(out, 0, RiakPB.RpbErrorResp.newBuilder().setErrmsg(ByteString.copyFromUtf8(e.toString())).setErrcode(0).build());
                }
                out.flush();
            }
        } catch (IOException closed) {
            // the client closed the connection
        }
    }

    private static void send(DataOutputStream out, int code, MessageLite message) throws IOException {
        byte[] bytes = message == null ? new byte[0] : message.toByteArray();
        out.writeInt(bytes.length + 1);
        out.write(code);
        out.write(bytes);
    }

    private static ByteString vclock(long version) {
        return ByteString.copyFromUtf8("v" + version);
    }

    private void answer(int code, byte[] message, DataOutputStream out) throws Exception {
        switch (code) {
            case 9:
                send(out, 10, get(RiakKvPB.RpbGetReq.parseFrom(message)));
                break;
            case 11:
                send(out, 12, put(RiakKvPB.RpbPutReq.parseFrom(message)));
                break;
            case 13: {
                RiakKvPB.RpbDelReq request = RiakKvPB.RpbDelReq.parseFrom(message);
                synchronized (this) {
                    bucket(request.getBucket()).remove(request.getKey().toStringUtf8());
                }
                send(out, 14, null);
                break;
            }
            case 17: {
                RiakKvPB.RpbListKeysReq request = RiakKvPB.RpbListKeysReq.parseFrom(message);
                // All keys go out in one response with done set, where Riak may spread them over
                // several streamed responses.
                RiakKvPB.RpbListKeysResp.Builder response = RiakKvPB.RpbListKeysResp.newBuilder().setDone(true);
                synchronized (this) {
                    for (String key : bucket(request.getBucket()).keySet()) {
                        response.addKeys(ByteString.copyFromUtf8(key));
                    }
                }
                send(out, 18, response.build());
                break;
            }
            case 25:
                send(out, 26, index(RiakKvPB.RpbIndexReq.parseFrom(message)));
                break;
            default:
                // Riak answers further codes, such as ping (1), with their own responses; here any
                // other code gets an RpbErrorResp with errcode 0.
                throw new IllegalArgumentException("message code " + code + " is not served by the stand-in");
        }
    }

    private Map<String, StoredObject> bucket(ByteString name) {
        return buckets.computeIfAbsent(name.toStringUtf8(), b -> new TreeMap<>());
    }

    private synchronized RiakKvPB.RpbGetResp get(RiakKvPB.RpbGetReq request) {
        // Get options such as head and if_modified are ignored, so the full siblings always come
        // back, while Riak honors them.
        StoredObject stored = bucket(request.getBucket()).get(request.getKey().toStringUtf8());
        RiakKvPB.RpbGetResp.Builder response = RiakKvPB.RpbGetResp.newBuilder();
        if (stored != null) {
            response.setVclock(vclock(stored.version)).addAllContent(stored.siblings);
        }
        return response.build();
    }

    /**
     * A put with the current vclock replaces the siblings; on an allow_mult bucket a put without
     * one, or with a stale one, is kept beside them.
     */
    private synchronized RiakKvPB.RpbPutResp put(RiakKvPB.RpbPutReq request) {
        String bucketName = request.getBucket().toStringUtf8();
        Map<String, StoredObject> bucket = bucket(request.getBucket());
        String key = request.hasKey() ? request.getKey().toStringUtf8() : java.util.UUID.randomUUID().toString();
        StoredObject stored = bucket.computeIfAbsent(key, k -> new StoredObject());
        // The vclock is plain text, v followed by a counter, unlike Riak's opaque binary clock.
        // Put flags such as if_none_match, if_not_modified and return_head are ignored here, while
        // Riak honors them.
        boolean current = request.hasVclock() && request.getVclock().equals(vclock(stored.version));
        if (current || !allowMult(bucketName)) {
            stored.siblings.clear();
        }
        long now = System.currentTimeMillis();
        stored.siblings.add(request.getContent().toBuilder().setVtag(ByteString.copyFromUtf8(Long.toString(now) + stored.version))
                .setLastMod((int) (now / 1000)).setLastModUsecs((int) (now % 1000) * 1000).build());
        stored.version++;
        RiakKvPB.RpbPutResp.Builder response = RiakKvPB.RpbPutResp.newBuilder().setVclock(vclock(stored.version));
        if (!request.hasKey()) {
            response.setKey(ByteString.copyFromUtf8(key));
        }
        if (request.getReturnBody()) {
            response.addAllContent(stored.siblings);
        }
        return response.build();
    }

    /**
     * Exact match on a *_bin index: the keys whose siblings hold that index value.
     */
    private synchronized RiakKvPB.RpbIndexResp index(RiakKvPB.RpbIndexReq request) {
        RiakKvPB.RpbIndexResp.Builder response = RiakKvPB.RpbIndexResp.newBuilder();
        for (Map.Entry<String, StoredObject> each : bucket(request.getBucket()).entrySet()) {
            boolean matches = false;
            for (RiakKvPB.RpbContent content : each.getValue().siblings) {
                for (RiakPB.RpbPair pair : content.getIndexesList()) {
                    matches |= pair.getKey().equals(request.getIndex()) && pair.getValue().equals(request.getKey());
                }
            }
            if (matches) {
                response.addKeys(ByteString.copyFromUtf8(each.getKey()));
            }
        }
        return response.setDone(true).build();
    }
}
