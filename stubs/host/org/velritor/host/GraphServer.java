// Stand-in for Facebook's Graph servers (not the project's code): a server on this machine that
// every https request of the Facebook SDK is pointed at, set once per JVM. It issues the tokens
// that the login page hands back, answers /me and /me/permissions for a token's user, keeps what
// is posted to a path and answers a later GET of it, removes it on DELETE, and runs batches.
package org.velritor.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves Graph calls on a loopback port chosen at construction. Requests reach it because start
 * installs a JVM-wide https handler that rewrites each https URL to this port. issueToken adds the
 * tokens and granted permissions that answer checks, and POSTed objects get sequential ids and
 * stay in memory until a DELETE.
 */
public class GraphServer implements HttpHandler
{
    public static final String USER_ID = "1";
    private static GraphServer s_Server;

    private final int m_nPort;
    private final Set<String> m_Tokens = new LinkedHashSet<String>();
    private final Set<String> m_Granted = new LinkedHashSet<String>();
    private final Map<String, JSONObject> m_Objects = new HashMap<String, JSONObject>();
    private int m_nLastID = 0;

    private GraphServer() throws IOException
    {
        HttpServer pServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pServer.createContext("/", this);
        pServer.start();
        m_nPort = pServer.getAddress().getPort();
    }

    /** Starts the server and points https at it, once; later calls return the same server. */
    public static synchronized GraphServer start() throws IOException
    {
        if (s_Server == null)
        {
            s_Server = new GraphServer();
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                public URLStreamHandler createURLStreamHandler(String szProtocol)
                {
                    return "https".equals(szProtocol) ? new PointedHandler() : null;
                }
            });
        }
        return s_Server;
    }

    /** A new token of the test user, who is granted the comma-separated scope too. */
    public synchronized String issueToken(String szScope)
    {
        String szToken = "token" + (m_Tokens.size() + 1);
        m_Tokens.add(szToken);
        for (String szPermission : szScope.split("\\s*,\\s*")) m_Granted.add(szPermission);
        return szToken;
    }

    public void handle(HttpExchange pExchange) throws IOException
    {
        Map<String, String> pParams = new HashMap<String, String>();
        readQuery(pExchange.getRequestURI().getRawQuery(), pParams);
        byte[] aBody = pExchange.getRequestBody().readAllBytes();
        if (aBody.length > 0 && "gzip".equals(pExchange.getRequestHeaders().getFirst("Content-Encoding")))
        {
            aBody = new GZIPInputStream(new ByteArrayInputStream(aBody)).readAllBytes();
        }
        readQuery(new String(aBody, "UTF-8"), pParams);
        String szPath = pExchange.getRequestURI().getPath();

        String szResult;
        int nCode = 200;
        try
        {
            if (pParams.containsKey("batch"))
            {
                JSONArray pBatch = new JSONArray(pParams.get("batch"));
                JSONArray pResults = new JSONArray();
                for (int i = 0; i < pBatch.length(); i++)
                {
                    JSONObject pRequest = pBatch.getJSONObject(i);
                    String[] aUrl = pRequest.getString("relative_url").split("\\?", 2);
                    Map<String, String> pOne = new HashMap<String, String>();
                    // Each batch item sees only its own relative_url query. Graph also applies the
                    // batch's access_token and the item's body, but this stub ignores both, so an
                    // item without its own token fails.
                    readQuery(aUrl.length > 1 ? aUrl[1] : null, pOne);
                    // Every item gets code 200 and no headers, and one failing item fails the
                    // whole batch with 400. Graph instead reports each item's code in that item's
                    // place.
                    pResults.put(new JSONObject().put("code", 200).put("body", answer(pRequest.getString("method"), aUrl[0], pOne)));
                }
                szResult = pResults.toString();
            }
            else
            {
                szResult = answer(pExchange.getRequestMethod(), szPath, pParams);
            }
        }
        catch (JSONException e)
        {
            // Every failure, a bad token included, gets code 100 and GraphMethodException here.
            // Graph answers an invalid token with OAuthException and code 190.
            szResult = "{\"error\":{\"message\":\"" + e.getMessage() + "\",\"type\":\"GraphMethodException\",\"code\":100}}";
            nCode = 400;
        }
        byte[] aOut = szResult.getBytes("UTF-8");
        pExchange.sendResponseHeaders(nCode, aOut.length);
        OutputStream pOut = pExchange.getResponseBody();
        pOut.write(aOut);
        pOut.close();
    }

    private static void readQuery(String szQuery, Map<String, String> pParams) throws IOException
    {
        if (szQuery == null || szQuery.isEmpty()) return;
        for (String szPair : szQuery.split("&"))
        {
            String[] aPair = szPair.split("=", 2);
            pParams.put(URLDecoder.decode(aPair[0], "UTF-8"), aPair.length > 1 ? URLDecoder.decode(aPair[1], "UTF-8") : "");
        }
    }

    /** One Graph call; a failure throws, and is answered as a Graph error. */
    private synchronized String answer(String szMethod, String szPath, Map<String, String> pParams) throws JSONException
    {
        String szObject = szPath.replaceFirst("^/*(v\\d+\\.\\d+/+)?", "");
        if (!m_Tokens.contains(pParams.get("access_token"))) throw new JSONException("Invalid OAuth access token");
        if (szObject.equals("me") && szMethod.equals("GET"))
        {
            return new JSONObject().put("id", USER_ID).put("name", "Test User").toString();
        }
        if (szObject.equals("me/permissions"))
        {
            JSONArray pData = new JSONArray();
            for (String szPermission : m_Granted) pData.put(new JSONObject().put("permission", szPermission).put("status", "granted"));
            return new JSONObject().put("data", pData).toString();
        }
        if (szMethod.equals("POST"))
        {
            JSONObject pObject = new JSONObject(pParams);
            for (String szKey : new String[] { "access_token", "format", "sdk", "method" }) pObject.remove(szKey);
            String szID = USER_ID + "_" + (++m_nLastID);
            m_Objects.put(szID, pObject.put("id", szID).put("from", USER_ID));
            return new JSONObject().put("id", szID).toString();
        }
        JSONObject pObject = szMethod.equals("DELETE") ? m_Objects.remove(szObject) : m_Objects.get(szObject);
        if (pObject == null) throw new JSONException("Unsupported " + szMethod + " request: " + szObject);
        return szMethod.equals("DELETE") ? "true" : pObject.toString();
    }

    /** Carries each https URL to the server over plain http. */
    private static class PointedHandler extends URLStreamHandler
    {
        protected URLConnection openConnection(URL pUrl) throws IOException
        {
            URL pLocal = new URL("http", "127.0.0.1", s_Server.m_nPort, pUrl.getFile());
            return new PointedConnection(pUrl, (HttpURLConnection) pLocal.openConnection());
        }
    }

    /**
     * The SDK's connection, passed on to a plain one; the SDK's chunked streaming is ignored, as
     * the JDK's connection can't stream a GET.
     */
    private static class PointedConnection extends HttpURLConnection
    {
        private final HttpURLConnection m_Inner;

        PointedConnection(URL pUrl, HttpURLConnection pInner)
        {
            super(pUrl);
            m_Inner = pInner;
        }

        @Override public void setChunkedStreamingMode(int nChunk) { }
        @Override public void setRequestMethod(String szMethod) throws ProtocolException { m_Inner.setRequestMethod(szMethod); }
        @Override public String getRequestMethod() { return m_Inner.getRequestMethod(); }
        @Override public void setRequestProperty(String szKey, String szValue) { m_Inner.setRequestProperty(szKey, szValue); }
        @Override public String getRequestProperty(String szKey) { return m_Inner.getRequestProperty(szKey); }
        @Override public void setDoOutput(boolean bOutput) { m_Inner.setDoOutput(bOutput); }
        @Override public void setConnectTimeout(int nTimeout) { m_Inner.setConnectTimeout(nTimeout); }
        @Override public void setReadTimeout(int nTimeout) { m_Inner.setReadTimeout(nTimeout); }
        @Override public void connect() throws IOException { m_Inner.connect(); }
        @Override public OutputStream getOutputStream() throws IOException { return m_Inner.getOutputStream(); }
        @Override public InputStream getInputStream() throws IOException { return m_Inner.getInputStream(); }
        @Override public InputStream getErrorStream() { return m_Inner.getErrorStream(); }
        @Override public int getResponseCode() throws IOException { return m_Inner.getResponseCode(); }
        @Override public String getHeaderField(String szKey) { return m_Inner.getHeaderField(szKey); }
        @Override public void disconnect() { m_Inner.disconnect(); }
        @Override public boolean usingProxy() { return false; }
    }
}
