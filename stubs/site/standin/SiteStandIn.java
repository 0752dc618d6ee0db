// Stand-in for the poem web site, which can't be reached here: an HTTP server on 127.0.0.1 that
// builds every page from poems.txt (title|dynasty|author|line|...) in the HTML that the app parses.
// It answers by path for any host, so http.proxyHost/http.proxyPort point the app at it.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SiteStandIn
{
    /** Each poem: title, dynasty, author, then its lines. */
    public static final List<String[]> POEMS = new ArrayList<>();
    private static final Pattern PAGE = Pattern.compile("/default_(\\d+)\\.aspx|/search\\.aspx\\?value=(.*)|/mingju/Default\\.aspx\\?p=(\\d+)&.*");

    static
    {
        try
        {
            for (String line : Files.readAllLines(Paths.get("stubs/site/poems.txt"), StandardCharsets.UTF_8))
            {
                POEMS.add(line.split("\\|"));
            }
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** The URIs asked for, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer server;

    public SiteStandIn() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    /** Listing page n: ten poems from index (n-1)*10, wrapping round the data. */
    public static List<String[]> listing(int n)
    {
        List<String[]> poems = new ArrayList<>();
        for (int i = 0; i < 10; i++)
        {
            poems.add(POEMS.get(((n - 1) * 10 + i) % POEMS.size()));
        }
        return poems;
    }

    /** Every poem whose title, author or text contains q. */
    public static List<String[]> search(String q)
    {
        List<String[]> poems = new ArrayList<>();
        for (String[] poem : POEMS)
        {
            String text = String.join("", Arrays.asList(poem).subList(3, poem.length));
            if (poem[0].contains(q) || poem[2].contains(q) || text.contains(q))
            {
                poems.add(poem);
            }
        }
        return poems;
    }

    /** Famous lines page n: ten {line, author《title》} from the (n-1)th line of all poems, wrapping round. */
    public static List<String[]> famous(int n)
    {
        List<String[]> lines = new ArrayList<>();
        for (String[] poem : POEMS)
        {
            for (int i = 3; i < poem.length; i++)
            {
                lines.add(new String[] {poem[i], poem[2] + "《" + poem[0] + "》"});
            }
        }
        List<String[]> page = new ArrayList<>();
        for (int i = 0; i < 10; i++)
        {
            page.add(lines.get((n - 1 + i) % lines.size()));
        }
        return page;
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        URI uri = exchange.getRequestURI();
        requests.add(uri.toString());
        Matcher page = PAGE.matcher(uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
        StringBuilder html = new StringBuilder("<html><body><div class=\"main3\"><div class=\"left\">\n");
        if (!page.matches())
        {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        if (page.group(3) != null)
        {
            for (String[] line : famous(Integer.parseInt(page.group(3))))
            {
                html.append("<div class=\"sons\"><div class=\"cont\"><a href=\"#\">").append(line[0])
                    .append("</a>——<a href=\"#\">").append(line[1]).append("</a></div></div>\n");
            }
        }
        else
        {
            List<String[]> poems = page.group(1) != null ? listing(Integer.parseInt(page.group(1)))
                    : search(URLDecoder.decode(page.group(2), "UTF-8"));
            for (String[] poem : poems)
            {
                html.append("<div class=\"sons\"><div class=\"cont\"><p><a href=\"#\"><b>").append(poem[0])
                    .append("</b></a></p><p><a href=\"#\">").append(poem[1]).append("</a>：<a href=\"#\">")
                    .append(poem[2]).append("</a></p><div class=\"contson\">")
                    .append(String.join("<br>", Arrays.asList(poem).subList(3, poem.length))).append("</div></div></div>\n");
            }
        }
        byte[] bytes = html.append("</div></div></body></html>").toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }
}
