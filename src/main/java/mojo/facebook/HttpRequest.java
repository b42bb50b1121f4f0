/*
 * Builds HTTP request descriptions in two ways. withQuery makes a GET with the parameters
 * URL-encoded into the URL. postForm makes a POST whose parameters become a UTF-8 form-encoded
 * body. Both read a flat array of alternating keys and values and use its first nb pairs, so the
 * array needs at least 2*nb entries. The method is stored as a small code and turned into its name
 * on demand.
 */
package mojo.facebook;

import mojo.TextBuilder;

public final class HttpRequest
{
    private static final byte[] EMPTY = new byte[0];

    private String url;
    private int method;
    private String contentType;
    private byte[] body;

    private HttpRequest()
    {
    }

    public static HttpRequest withQuery(String url, String[] data, int nb) {
        HttpRequest req = new HttpRequest();
        req.method = 0/*HTTP_GET*/;
        String newUrl = url;
        // Values are encoded but keys are appended as given, and a null value writes the key
        // alone. Example: url "u", data {"a","1","b",null}, nb 2 gives "u?a=1&b". With no pairs
        // the URL stays unchanged, and contentType and body stay null.
        if (nb != 0 && data != null && data.length != 0) {
            TextBuilder sb = new TextBuilder(newUrl);
            sb.append('?');
            for (int i = 0; i < nb; ++i) {
                String key = data[i * 2];
                String value = data[i * 2 + 1];
                sb.append(key);
                if (value != null) {
                    sb.append('=');
                    Encoder.urlEncode(sb, value);
                }
                sb.append('&');
            }
            // Drops the '&' written after the last pair.
            sb.setLength(sb.length() - 1);
            newUrl = sb.toString();
        }
        req.url = newUrl;
        return req;
    }

    public static HttpRequest postForm(String url, String[] form, int nb) {
        HttpRequest req = new HttpRequest();
        byte[] body;
        if (nb != 0 && form != null && form.length != 0) {
            TextBuilder tb = new TextBuilder();
            for (int i = 0; i < nb; ++i) {
                String key = form[i * 2];
                String value = form[i * 2 + 1];
                tb.append(key);
                if (value != null) {
                    tb.append('=');
                    Encoder.urlEncode(tb, value);
                }
                tb.append('&');
            }
            tb.setLength(tb.length() - 1);
            body = tb.toUtf8();
        } else {
            // A form with no pairs posts a zero-length body held in one shared array.
            body = EMPTY;
        }
        req.url = url;
        req.method = 2/*HTTP_POST*/;
        req.contentType = "application/x-www-form-urlencoded";
        req.body = body;
        return req;
    }

    public final String getUrl()
    {
        return url;
    }

    /**
     * Codes 0, 1 and 2 map to GET, PUT and POST, and any other code falls back to GET.
     */
    public final String getMethod()
    {
        String name;
        switch (this.method)
        {
        case 0/*HTTP_GET*/: name = "GET";  break;
        case 1/*HTTP_PUT*/: name = "PUT"; break;
        case 2/*HTTP_POST*/:  name = "POST";  break;
        default: name = "GET"; break;
        }
        return name;
    }

    public final String getContentType()
    {
        return contentType;
    }

    /**
     * Returns the stored array itself rather than a copy.
     */
    public final byte[] getBody()
    {
        return body;
    }
}
