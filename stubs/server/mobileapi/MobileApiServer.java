// Test replacement of the bank's mobile API: the HTTP server (SOAP endpoint, card logos, pages).
package mobileapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The bank's mobile API on 127.0.0.1 with a free port. POSTs to {@link #wsdlUrl()} carry a SOAP
 * envelope; the operation is the first urn: element in the body and is looked up among the
 * operations the areas in {@link #AREAS} register. Also serves a solid-colour PNG for any
 * {@code <imageBaseUrl><id>/logo.jpg} and plain HTML pages under /pages/.
 *
 * <p>A new area: write {@code XOperations} with {@code static void register(MobileApiServer s)}
 * calling {@link #add} per operation, and append {@code XOperations::register} to AREAS.
 */
public class MobileApiServer {

    /** Each area registers its operations here. */
    private static final List<Consumer<MobileApiServer>> AREAS = Arrays.asList(
            AuthOperations::register, CardOperations::register, AddCardOperations::register, MenuOperations::register, InfoOperations::register, AlertOperations::register, SettingsOperations::register, RegistrationOperations::register, PaymentOperations::register, TravelOperations::register);

    /** The static pages served under /pages/NAME.html: name to title and text. */
    private static final Map<String, String[]> PAGES = new LinkedHashMap<>();

    static {
        PAGES.put("about", new String[]{"About", "Mobile Banking lets you see balances, manage cards, alerts, travel notices and payments. Read our <a href=\"privacypolicy.html\">Privacy Policy</a>."});
        PAGES.put("help", new String[]{"Help", "Sign in with your username and password. Call the number on the back of your card for help."});
        PAGES.put("privacypolicy", new String[]{"Privacy Policy", "We use your information only to provide card services and never sell it."});
        PAGES.put("esign", new String[]{"E-Sign Agreement", "You agree to receive disclosures and statements electronically."});
        PAGES.put("terms", new String[]{"Terms and Conditions", "These terms govern the use of the mobile card services."});
    }

    private static final class Registered {
        final Operation.Access access;
        final Operation operation;

        Registered(Operation.Access access, Operation operation) {
            this.access = access;
            this.operation = operation;
        }
    }

    private final Bank bank;
    private final HttpServer http;
    private final ExecutorService executor;
    private final Map<String, Registered> operations = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final SecureRandom random = new SecureRandom();
    private volatile long idleMillis = 7 * 60 * 1000L;

    private MobileApiServer(Bank bank) throws IOException {
        this.bank = bank;
        for (Consumer<MobileApiServer> area : AREAS) {
            area.accept(this);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/MobileAPI/", this::serveSoap);
        http.createContext("/AggregatorImages/", this::serveImage);
        http.createContext("/pages/", this::servePage);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "mobileapi");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.start();
    }

    /** Starts a server seeded from /mobileapi.json. */
    public static MobileApiServer start() {
        return start(Bank.seed());
    }

    /** Starts a server on the given state. */
    public static MobileApiServer start(Bank bank) {
        try {
            return new MobileApiServer(bank);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The value for ApiUrls.wsdlUrl (also the SOAPAction the app sends). */
    public String wsdlUrl() {
        return baseUrl() + "/MobileAPI/MobileAPI.php?wsdl";
    }

    /** The value for ApiUrls.imageBaseUrl. */
    public String imageBaseUrl() {
        return baseUrl() + "/AggregatorImages/";
    }

    /** URL of a static page: "about", "help", "privacypolicy", "esign", "terms". */
    public String pageUrl(String name) {
        return baseUrl() + "/pages/" + name + ".html";
    }

    public Bank bank() {
        return bank;
    }

    /** Registers an operation under its name as the app sends it (e.g. "GetUserProfile"). */
    public void add(String name, Operation.Access access, Operation operation) {
        if (operations.put(name, new Registered(access, operation)) != null) {
            throw new IllegalStateException("operation registered twice: " + name);
        }
    }

    /** Ends every session, as if each had been idle too long. */
    public void expireSessions() {
        synchronized (bank) {
            for (Session s : sessions.values()) {
                s.ended = true;
            }
        }
    }

    /** Idle time after which a session ends (default 7 minutes). */
    public void setIdleTimeout(long millis) {
        idleMillis = millis;
    }

    /** Names of the operations received so far, in order. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** The live session with this id, or null. */
    public Session session(String id) {
        synchronized (bank) {
            Session s = id == null ? null : sessions.get(id);
            if (s == null || s.ended) {
                return null;
            }
            if (System.currentTimeMillis() - s.lastUsed > idleMillis) {
                s.ended = true;
                return null;
            }
            s.lastUsed = System.currentTimeMillis();
            return s;
        }
    }

    Session newSession(Bank.User user, String deviceId) {
        StringBuilder id = new StringBuilder();
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        for (int i = 0; i < 26; i++) {
            id.append(chars.charAt(random.nextInt(chars.length())));
        }
        Session s = new Session(id.toString(), user, deviceId);
        sessions.put(s.id, s);
        return s;
    }

    private void serveSoap(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                send(exchange, 200, "text/plain; charset=utf-8", "Mobile API: POST SOAP requests here.".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            Document doc = parse(body);
            Element operationElement = doc == null ? null : operationElement(doc);
            if (operationElement == null) {
                sendFault(exchange, "Client", "Bad request: no SOAP body operation", "urn:MobileAPI");
                return;
            }
            String namespace = doc.getDocumentElement().getAttribute("xmlns:urn");
            if (namespace.isEmpty()) {
                namespace = "urn:MobileAPI";
            }
            String tag = operationElement.getTagName();
            String name = tag.substring(tag.indexOf(':') + 1);
            received.add(name);
            Registered registered = operations.get(name);
            if (registered == null) {
                sendFault(exchange, "Client", "Procedure '" + name + "' not present", namespace);
                return;
            }
            Call call = new Call(this, name, doc, operationElement);
            synchronized (bank) {
                call.session = session(sessionId(doc, exchange));
                run(call, registered);
            }
            if (call.reply == null) {
                throw new IllegalStateException(name + " gave no reply");
            }
            Session s = call.session;
            StringBuilder xml = new StringBuilder();
            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                    .append("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns1=\"")
                    .append(Call.esc(namespace))
                    .append("\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
            if (s != null) {
                xml.append("<SOAP-ENV:Header><SessionHeader><sessionId>").append(s.id)
                        .append("</sessionId></SessionHeader></SOAP-ENV:Header>");
                exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + s.id + "; path=/");
            }
            xml.append("<SOAP-ENV:Body><ns1:").append(name).append("Response><return>")
                    .append(call.reply)
                    .append("</return></ns1:").append(name).append("Response></SOAP-ENV:Body></SOAP-ENV:Envelope>");
            send(exchange, 200, "text/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            sendFault(exchange, "Server", String.valueOf(e), "urn:MobileAPI");
        }
    }

    /** Applies the operation's access rule, then runs it. */
    private void run(Call call, Registered registered) throws Exception {
        Session s = call.session;
        if (registered.access != Operation.Access.NONE) {
            if (s == null) {
                call.fail(Call.SESSION_EXPIRED, "Your session has expired. Please sign in again.");
                return;
            }
            String username = call.field("x_username");
            if (!username.isEmpty() && bank.user(username) != s.user) {
                call.fail(Call.REFUSED, "The request does not match the signed-in user.");
                return;
            }
        }
        if (registered.access == Operation.Access.SIGNED_IN) {
            if (!s.user.devices.contains(s.deviceId)) {
                call.fail(Call.DEVICE_NOT_REGISTERED, AuthOperations.DEVICE_NOT_REGISTERED_MESSAGE);
                return;
            }
            if (s.user.mustChangePassword) {
                call.fail(Call.PASSWORD_CHANGE_REQUIRED, AuthOperations.PASSWORD_CHANGE_MESSAGE);
                return;
            }
        }
        registered.operation.handle(call);
    }

    /** The request's SessionHeader sessionId (or any sessionId), else the PHPSESSID cookie. */
    private static String sessionId(Document doc, HttpExchange exchange) {
        Node node = doc.getElementsByTagName("sessionId").item(0);
        if (node != null) {
            return node.getTextContent().trim();
        }
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("PHPSESSID")) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    private static Document parse(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            return null;
        }
    }

    /** The first urn: element inside the SOAP Body (else its first element). */
    private static Element operationElement(Document doc) {
        NodeList all = doc.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            if (e.getTagName().equals("Body") || e.getTagName().endsWith(":Body")) {
                Element first = null;
                for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n.getNodeType() == Node.ELEMENT_NODE) {
                        if (((Element) n).getTagName().startsWith("urn:")) {
                            return (Element) n;
                        }
                        if (first == null) {
                            first = (Element) n;
                        }
                    }
                }
                return first;
            }
        }
        return null;
    }

    private void sendFault(HttpExchange exchange, String code, String message, String namespace) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns1=\"" + Call.esc(namespace) + "\">"
                + "<SOAP-ENV:Body><SOAP-ENV:Fault><faultcode>SOAP-ENV:" + code + "</faultcode><faultstring>"
                + Call.esc(message) + "</faultstring></SOAP-ENV:Fault></SOAP-ENV:Body></SOAP-ENV:Envelope>";
        send(exchange, 500, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    private void serveImage(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/AggregatorImages/".length());
        String id = path.contains("/") ? path.substring(0, path.indexOf('/')) : path;
        int[] palette = {0x1565C0, 0x2E7D32, 0xC62828, 0x6A1B9A, 0xEF6C00, 0x00838F};
        int colour = palette[Math.floorMod(id.hashCode(), palette.length)];
        send(exchange, 200, "image/png", png(64, 40, colour));
    }

    private void servePage(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/pages/".length()).replace(".html", "");
        String[] page = PAGES.get(name);
        if (page == null) {
            send(exchange, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + page[0] + "</title></head><body><h1>"
                + page[0] + "</h1><p>" + page[1] + "</p></body></html>";
        send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** A w x h PNG of one RGB colour. */
    static byte[] png(int w, int h, int rgb) {
        byte[] raw = new byte[h * (1 + 3 * w)];
        for (int y = 0; y < h; y++) {
            int row = y * (1 + 3 * w);
            for (int x = 0; x < w; x++) {
                raw[row + 1 + 3 * x] = (byte) (rgb >> 16);
                raw[row + 2 + 3 * x] = (byte) (rgb >> 8);
                raw[row + 3 + 3 * x] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            idat.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}, 0, 8);
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2)
                .put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array(), 0, 4);
        out.write(typeBytes, 0, 4);
        out.write(data, 0, data.length);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array(), 0, 4);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the server alone and prints its URLs (for trying it with curl). */
    public static void main(String[] args) throws InterruptedException {
        MobileApiServer server = start();
        System.out.println("wsdlUrl      " + server.wsdlUrl());
        System.out.println("imageBaseUrl " + server.imageBaseUrl());
        Thread.currentThread().join();
    }
}
