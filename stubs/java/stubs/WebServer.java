/*
 * Stand-in for the web servers the browser reaches, which can't be had here: the sites, the
 * operator's CMWAP gateway, the WWW gateways and the maker's backup service. It serves the folder
 * of pages given (stubs/pages) as ROOT/HOST/PATH, whether the browser reaches it as an HTTP proxy
 * (absolute request URLs, direct mode with -Dhttp.proxyHost) or as the CMWAP gateway (path plus
 * X-Online-Host, -Dcmwap.proxy). A file PATH.headers beside a page adds its lines as response
 * headers ("Status: 302" sets the status, "Delay: 3000" answers late); PATH.gz is sent as GZIP.
 * A host with no folder is unreachable (502). Every request is printed, and kept in requests.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

public final class WebServer implements HttpHandler {
    /** "METHOD URL [X-Online-Host: …] [Cookie: …] [body]" of each request, oldest first. */
    public static final Vector requests = new Vector();

    private final File root;
    /** The dump last posted to the backup service. */
    private byte[] backup = null;

    private WebServer(File root) {
        this.root = root;
    }

    public static HttpServer start(int port, File root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new WebServer(root));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8000, new File(args.length > 1 ? args[1] : "stubs/pages"));
        System.out.println("Serving " + (args.length > 1 ? args[1] : "stubs/pages"));
    }

    public void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String onlineHost = exchange.getRequestHeaders().getFirst("X-Online-Host");
        String host = uri.getHost() != null ? uri.getHost()
                : onlineHost != null ? onlineHost : exchange.getRequestHeaders().getFirst("Host");
        host = host.indexOf(':') > 0 ? host.substring(0, host.indexOf(':')) : host;
        String url = "http://" + host + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        byte[] body = read(exchange.getRequestBody());
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        String line = exchange.getRequestMethod() + " " + url + (onlineHost == null ? "" : " X-Online-Host: " + onlineHost)
                + (cookie == null ? "" : " Cookie: " + cookie) + (body.length == 0 ? "" : " " + new String(body, "UTF-8"));
        System.out.println(line);
        requests.addElement(line);
        try {
            answer(exchange, url, body);
        } catch (Exception e) {
            send(exchange, 500, "text/plain", e.toString().getBytes("UTF-8"));
        }
    }

    private void answer(HttpExchange exchange, String url, byte[] body) throws Exception {
        String target = gatewayTarget(url);
        if (target != null) {
            answer(exchange, target.startsWith("http") ? target : "http://" + target, body);
        } else if (url.startsWith("http://ssl.browser-home.example/o/backup.jsp") && body.length > 0) {
            backup = body;
            send(exchange, 200, "text/vnd.wap.wml", page(url));
        } else if (url.startsWith("http://sync.example/backup/")) {
            byte[] data = url.endsWith("/restor.jsp") ? backup : page(url);
            if (data == null) {
                send(exchange, 404, "text/plain", "Nothing stored".getBytes("UTF-8"));
            } else {
                send(exchange, 200, "text/plain; charset=utf-8", Base64.getEncoder().encode(gzip(data)));
            }
        } else if (!new File(root, url.substring(7).split("[/:?]")[0]).isDirectory()) {
            send(exchange, 502, "text/plain", ("Cannot reach " + url).getBytes("UTF-8"));
        } else {
            File file = file(url);
            File packed = new File(file.getPath() + ".gz");
            if (!file.isFile() && !packed.isFile()) {
                send(exchange, 404, "text/html", ("<html><body>No page " + url + "</body></html>").getBytes("UTF-8"));
                return;
            }
            int status = 200;
            File headers = new File(file.getPath() + ".headers");
            if (headers.isFile()) {
                String[] lines = new String(read(new FileInputStream(headers)), "UTF-8").split("\n");
                for (int i = 0; i < lines.length; i++) {
                    int colon = lines[i].indexOf(':');
                    if (colon < 0) continue;
                    String name = lines[i].substring(0, colon).trim();
                    String value = lines[i].substring(colon + 1).trim();
                    if (name.equals("Status")) status = Integer.parseInt(value);
                    else if (name.equals("Delay")) Thread.sleep(Long.parseLong(value));
                    else exchange.getResponseHeaders().add(name, value);
                }
            }
            if (file.isFile()) {
                send(exchange, status, contentType(file.getName()), read(new FileInputStream(file)));
            } else {
                exchange.getResponseHeaders().add("Content-Encoding", "gzip");
                send(exchange, status, contentType(file.getName()), read(new FileInputStream(packed)));
            }
        }
    }

    /** The address that a WWW gateway's request names, or null for any other request. */
    private static String gatewayTarget(String url) throws Exception {
        String parameter = url.startsWith("http://gate.baidu.com/tc?") ? "src="
                : url.startsWith("http://www.google.com.pk/gwt/n?") ? "u=" : null;
        if (parameter != null) {
            int start = url.indexOf(parameter, url.indexOf('?')) + parameter.length();
            int end = url.indexOf('&', start);
            return URLDecoder.decode(end < 0 ? url.substring(start) : url.substring(start, end), "UTF-8");
        }
        return url.startsWith("http://a.139.com/") ? url.substring("http://a.139.com/".length()) : null;
    }

    private File file(String url) {
        String rest = url.substring("http://".length());
        int query = rest.indexOf('?');
        rest = query < 0 ? rest : rest.substring(0, query);
        File file = new File(root, rest.indexOf('/') < 0 ? rest + "/" : rest);
        return file.isDirectory() ? new File(file, "index.wml") : file;
    }

    private byte[] page(String url) throws IOException {
        File file = file(url);
        return file.isFile() ? read(new FileInputStream(file)) : null;
    }

    private static String contentType(String name) {
        if (name.endsWith(".wml")) return "text/vnd.wap.wml; charset=utf-8";
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        if (name.endsWith(".png")) return "image/png";
        return "text/plain; charset=utf-8";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream zip = new GZIPOutputStream(out);
        zip.write(data);
        zip.close();
        return out.toByteArray();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }
}
