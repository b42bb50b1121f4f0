/*
 * Holds the status code and raw body that HttpTask fills in; getBodyString decodes the body as
 * UTF-8 and gives an empty string when there is none.
 */
package mojo.facebook;

import mojo.util.StringUtil;

public final class HttpResponse {

    private int code;
    private byte[] body;

    public final int getCode() {
        return code;
    }

    public final void setCode(int code) {
        this.code = code;
    }

    public final void setBody(byte[] body) {
        this.body = body;
    }

    public final String getBodyString() {
        return body == null ? "" : StringUtil.decodeUtf8(body, 0, body.length);
    }

}
