/*
 * Sends HTTP requests and returns the result as SOAP reply text, a parsed DOM, raw body bytes, or
 * the target of one redirect. loadSOAPDocument builds on loadSOAP, the one-argument loadContent
 * delegates to the two-argument one, and resolveUrl stands alone. Every request carries the shared
 * VERSION header, and gzip-marked replies are decompressed before reading. Each method catches,
 * logs and returns null on failure, so callers test for null instead of catching.
 */
package com.calverel.android.sermons.soap;

import com.calverel.android.sermons.saWebViewActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolException;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import roboguice.util.Ln;

public class saLoader {
    /**
     * Read once at class initialisation, so every request sends the same value for the life of the
     * process.
     */
    public static final String VERSION = saWebViewActivity.getVersion();
    /**
     * Used only by loadContent: BLOCK_SIZE bounds each read, and CHUNK_SIZE is both the starting
     * buffer size and its growth step.
     */
    public static final int BLOCK_SIZE = 8 * 1024;
    public static final int CHUNK_SIZE = 32 * 1024;

    /**
     * Posts xrequest as UTF-8 and returns the whole reply as one string, or null if connecting,
     * writing, the status check or reading fails.
     */
    public static String loadSOAP(final String url, final String soapAction, final String xrequest) {
        Ln.d("loadSOAP: " + url);
        Ln.d("loadSOAP action: " + soapAction);
        Ln.d("loadSOAP payload: " + xrequest);

        HttpURLConnection connection = null;
        try {
            // The cast needs an https URL; any other scheme raises ClassCastException, which the
            // last catch turns into null.
            connection = (HttpsURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-Agent", saWebViewActivity.getUA());
            connection.setRequestProperty("Content-Type", "text/xml");
            connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            // set header for new request
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("SA-Android-Version", VERSION);


            // Output must be enabled before connect(), since the setting cannot change once
            // connected and getOutputStream needs it.
            connection.setDoOutput(true);
            //Send request
            connection.connect();
            OutputStream stream = connection.getOutputStream();
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(stream, "UTF-8");
            outputStreamWriter.write(xrequest);
            outputStreamWriter.flush();
            // Closing the writer completes the body before getResponseCode waits for the answer.
            outputStreamWriter.close();

            final int responseCode = connection.getResponseCode();
            // Any 4xx or 5xx code becomes an exception and so ends in the shared null return.
            if (responseCode >= 400) {
                throw new Exception("Invalid status received [" + responseCode + "]");
            }

            final String contentEncoding = connection.getHeaderField("Content-Encoding");
            InputStream inputStream = connection.getInputStream();
            // Only the response header decides decompression; if it is absent the stream is read
            // as is.
            if("gzip".equalsIgnoreCase(contentEncoding)) {
                Ln.d("LOADER: gzip stream encountered");
                inputStream = new GZIPInputStream(inputStream);
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
            StringBuilder responseBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are rejoined with CRLF and no trailing break, so reply lines a and b
                // become a, CRLF, b whatever endings the server sent.
                if (responseBuilder.length() > 0) {
                    responseBuilder.append("\r\n");
                }
                responseBuilder.append(line);
            }
            reader.close();

            return responseBuilder.toString();
        }
        catch (ClientProtocolException e) {
            Ln.e(e, e.getMessage());
        }
        catch (IOException e) {
            Ln.e(e, e.getMessage());
        }
        catch (Exception e) {
            Ln.e(e, e.getMessage());
        }
        finally {
            // Runs after the return value is built as well, so the connection is released on every
            // path.
            if (connection != null) {
                connection.disconnect();
            }
        }

        return null;
    }

    /**
     * Parses the loadSOAP reply into a DOM; null when loadSOAP returns null, the text is not
     * well-formed XML, or the parser cannot be configured.
     */
    public static Document loadSOAPDocument(final String url, final String soapAction, final String xrequest) {
        final String xdata = loadSOAP(url, soapAction, xrequest);
        if (xdata == null) {
            return null;
        }
        Document xml = null;
        DocumentBuilder db;

        try {
            InputSource is = new InputSource(new StringReader(xdata));
            final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // External entities and external DTDs are switched off before the builder is made, so
            // parsing does not fetch resources named in the reply.
            disableFeature(dbf, "http://xml.org/sax/features/external-general-entities");
            disableFeature(dbf, "http://xml.org/sax/features/external-parameter-entities");
            disableFeature(dbf, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
            db = dbf.newDocumentBuilder();
            xml = db.parse(is);
        } catch (ParserConfigurationException e) {
            Ln.d("ParserConfigurationException: " + e.toString());
            Ln.d("ParserConfigurationException message: " + e.getMessage());
        } catch (SAXException e) {
            Ln.d("SAXException: " + e.toString());
            Ln.d("SAXException: " + e.getMessage());
        } catch (IOException e) {
            Ln.d("IOException: " + e.toString());
            Ln.d("IOException: " + e.getMessage());
        }

        return xml;
    }

    /**
     * A parser that does not know the feature only logs it, and the factory is still used without
     * that setting.
     */
    private static void disableFeature(final DocumentBuilderFactory dbf, final String feature) {
        try {
            dbf.setFeature(feature, false);
        } catch (ParserConfigurationException e) {
            Ln.d("XML parser feature not supported: " + feature);
        }
    }

    public static byte[] loadContent(final String url) {
        return loadContent(url, false);
    }

    /**
     * usePost chooses a POST; otherwise a GET is sent. Both carry the same headers. Returns the
     * whole body, or null unless the status is 200 with a body.
     */
    public static byte[] loadContent(final String url, boolean usePost) {
        final DefaultHttpClient httpclient = new DefaultHttpClient();
        final HttpParams httpParams = httpclient.getParams();
        // A fixed User-Agent here, unlike loadSOAP, which takes it from saWebViewActivity.
        httpParams.setParameter(CoreProtocolPNames.USER_AGENT,"Android CalveRel.com");

        try {
            HttpResponse response;
            if(usePost) {
                HttpPost post = new HttpPost(url);

                // set header for new request
                post.setHeader("Accept-Encoding", "gzip");
                post.setHeader("SA-Android-Version", VERSION);

                response = httpclient.execute(post);
            } else {
                HttpGet request = new HttpGet(url);

                // set header for new request
                request.setHeader("Accept-Encoding", "gzip");
                request.setHeader("SA-Android-Version", VERSION);

                response = httpclient.execute(request);
            }

            final StatusLine statusLine = response.getStatusLine();
            // Anything but exactly 200, such as 204, becomes an exception and ends as null.
            if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
                throw new Exception("Invalid status received [" + statusLine.getStatusCode() + "] : " + statusLine.getReasonPhrase());
            }

            final HttpEntity entity = response.getEntity();
            // No entity counts as failure, whereas an entity with zero bytes yields an empty array
            // below.
            if (entity == null) {
                throw new Exception("Invalid response content received");
            }

            InputStream content = entity.getContent();
            final Header contentEncoding = response.getFirstHeader("Content-Encoding");
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                Ln.d("LOADER: gzip stream encountered");
                content = new GZIPInputStream(content);
            }

            // Worked case: four full 8 KB reads fill 32 KB; the fifth grows buffer to 64 KB and
            // copies the idx bytes already held.
            byte[] buffer = new byte[CHUNK_SIZE];
            byte[] block = new byte[BLOCK_SIZE];
            int idx = 0;
            int len;
            // read returns -1 at end of stream, ending the loop; a 0-byte read just goes round
            // again.
            while ((len = content.read(block, 0, block.length)) >= 0) {
                // A read adds at most 8 KB and growth adds 32 KB, so one step always fits it: 30
                // KB held plus 8 KB read needs 38 KB, and the 64 KB buffer suffices.
                if (idx + len > buffer.length) {
                    final byte[] grown = new byte[buffer.length + CHUNK_SIZE];
                    for (int i = 0; i < idx; i++) {
                        grown[i] = buffer[i];
                    }
                    buffer = grown;
                }
                for (int i = 0; i < len; i++) {
                    buffer[idx + i] = block[i];
                }
                idx = idx + len;
            }
            content.close();

            // Exactly idx bytes are copied out, dropping the unused tail: 40 KB received in a 64
            // KB buffer gives a 40 KB result.
            final byte[] body = new byte[idx];
            for (int i = 0; i < idx; i++) {
                body[i] = buffer[i];
            }

            return body;
        } catch (ClientProtocolException e) {
            Ln.e(e.getMessage());
        } catch (IOException e) {
            Ln.e(e.getMessage());
        } catch (Exception e) {
            Ln.e(e.getMessage());
        } finally {
            // Discards the client made for this call; the body is already fully read by then.
            httpclient.getConnectionManager().shutdown();
        }

        return null;
    }

    /**
     * Makes one GET and, for a 301 or 302, returns the first Location value as given; otherwise
     * returns url itself, or null if the request fails. Only one hop is taken and no body is read.
     */
    public static String resolveUrl(final String url) {
        final DefaultHttpClient httpclient = new DefaultHttpClient();

        // never follow redirects, so the Location header can be read
        RedirectHandler rh = new RedirectHandler() {

            @Override
            public boolean isRedirectRequested(HttpResponse response,
                                               HttpContext context) {

                // Returning false makes execute hand the 3xx response back instead of requesting
                // the new location.
                return false;

            }



            @Override

            public URI getLocationURI(HttpResponse response, HttpContext context)  throws ProtocolException {

                return null;

            }

        };

        httpclient.setRedirectHandler(rh);

        final HttpParams httpParams = httpclient.getParams();
        httpParams.setParameter(CoreProtocolPNames.USER_AGENT, "Android CalveRel.com");

        try {
            HttpGet request = new HttpGet(url);
            request.setHeader("SA-Android-Version", VERSION);

            HttpResponse response = httpclient.execute(request);

            final StatusLine statusLine = response.getStatusLine();
            // Other codes such as 303 or 307 fall through and return url unchanged.
            if (statusLine.getStatusCode() == HttpStatus.SC_MOVED_PERMANENTLY || statusLine.getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY)
            {
                Header[] headers = response.getHeaders("Location");
                if (headers != null && headers.length > 0) {
                    // The value is not resolved against url, so a relative location stays
                    // relative.
                    return headers[0].getValue();
                }
            }
            return url;
        } catch (ClientProtocolException e) { Ln.e(e.getMessage());
        } catch (IOException e) {  Ln.e(e.getMessage());
        } catch (NullPointerException e) {Ln.e(e, e.getMessage());
        } catch (Exception e) {Ln.e(e, e.getMessage());
        } finally {
            httpclient.getConnectionManager().shutdown();
        }

        // Reached only after a logged failure, so null means the check failed, not that there is
        // no target.
        return null;
    }

}
