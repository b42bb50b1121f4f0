/*
 * Runs the login and feed-prompt steps inside a WebDialog and reports to FacebookDialog.
 * startLogin loads the login page; accepts watches each URL, and on the success redirect either
 * takes a session from its query or trades an auth_token through ApiRequest, whose reply returns
 * through handleResponse. state is 0 while logging in, 1 during the token exchange, 2 after
 * failure and 3 once a session key is held, and startFeedPrompt requires 3.
 */
package mojo.facebook;

import mojo.EventAdapter;
import mojo.WebDialog;
import mojo.util.ObjectMap;
import mojo.util.StringUtil;

final class LoginFlow extends EventAdapter {

    /**
     * Shared by all instances and rewritten by each request built here; only as many pairs as the
     * count passed with it are meaningful.
     */
    private static final String[] PARAMS = new String[32];

    private ApiRequest request;
    private FacebookDialog listener;
    private int state;
    /**
     * sessionKey, sessionSecret, apiKey and appSecret are read directly by ApiRequest to sign its
     * calls.
     */
    String sessionKey;
    String sessionSecret;
    String apiKey;
    String appSecret;

    LoginFlow(FacebookDialog listener) {
        this.listener = listener;
        this.request = new ApiRequest(this);
    }

    @Override 
    public final void onClose(WebDialog webDialog) {
        // Closing the dialog is always reported: as a failure once logged in, as an error
        // otherwise.
        dispatchResult();
    }

    @Override 
    public final void onTitle(WebDialog webDialog, String title) {
        webDialog.setTitle(title);
    }

    public final boolean isLoggedIn() {
        return sessionKey != null;
    }

    public final void startLogin(WebDialog target) {
        state = 0;

        PARAMS[0] = "api_key";
        PARAMS[1] = apiKey;
        PARAMS[2] = "connect_display";
        PARAMS[3] = "touch";
        PARAMS[4] = "fbconnect";
        PARAMS[5] = "1";
        PARAMS[6] = "next";
        PARAMS[7] = "fbconnect://success";

        HttpRequest request = HttpRequest.withQuery(
            "https://www.facebook.com/login.php", PARAMS, 4);

        target.setListener(this);
        target.loadUrl(request.getUrl());
    }

    public final void startFeedPrompt(WebDialog target, String content) {
        if (state != 3) {
            throw new IllegalStateException();
        }

        PARAMS[0] = "api_key";
        PARAMS[1] = apiKey;
        PARAMS[2] = "session_key";
        PARAMS[3] = sessionKey;
        PARAMS[4] = "display";
        PARAMS[5] = "touch";
        PARAMS[6] = "preview";
        PARAMS[7] = "1";
        PARAMS[8] = "cancel";
        PARAMS[9] = "fbconnect://cancel";
        PARAMS[10] = "callback";
        PARAMS[11] = "fbconnect://success";
        PARAMS[12] = "attachment";
        PARAMS[13] = content;

        HttpRequest request = HttpRequest.withQuery(
            "https://www.facebook.com/connect/prompt_feed.php", PARAMS, 7);
        
        target.setListener(this);
        target.loadUrl(request.getUrl());
    }

    public final void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public final void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * Replies only matter during the token exchange; in any other state they are ignored, and
     * onAuthFailure works the same way.
     */
    final void handleResponse(HttpResponse response) {
        if (state == 1) {
            parseSession(response.getBodyString());
        }
    }

    final void onAuthFailure() {
        if (state == 1) {
            listener.onError();
        }
    }

    /**
     * A non-object reply or one without session_key sets state 2 and reports an error; otherwise
     * state becomes 3 and onLoggedIn runs, and the stored secret later signs ApiRequest calls.
     */
    private void parseSession(String jsonString) {
        Object json = JsonHelper.parseJson(jsonString, null);
        if (!(json instanceof ObjectMap)) {
            state = 2;
            listener.onError();
            return;
        }

        ObjectMap map = (ObjectMap)json;
        String uid = JsonHelper.getStringParam(map, "uid", null);

        sessionKey = JsonHelper.getStringParam(map, "session_key", null);
        sessionSecret = JsonHelper.getStringParam(map, "secret", null);

        if (isLoggedIn()) {
            state = 3;
            listener.onLoggedIn();
        } else {
            state = 2;
            listener.onError();
        }
    }

    private void dispatchResult() {
        if (state == 3) {
            listener.onFailure();
        } else {
            listener.onError();
        }
    }

    @Override
    public final boolean accepts(String url) {
        // A success redirect always returns false: in state 3 it means the feed post finished,
        // otherwise its query carries the login result.
        boolean finished = (url.indexOf("fbconnect://success") != -1);
        if (finished) {
            if (state == 3) {
                listener.onPublished();
            } else {
                int index = url.lastIndexOf('?');
                if (index != -1) {
                    String query = url.substring(index + 1);

                    // Decode the query: '+' becomes a space, %XX runs are UTF-8 bytes
                    int length = query.length();
                    char[] chars = new char[length];
                    byte[] bytes = null;
                    int numChars = 0;
                    for (int i = 0; i < length; ++i) {
                        char ch = query.charAt(i);
                        if (ch == '+') {
                            chars[numChars++] = ' ';
                        } else if (ch == '%') {
                            if (bytes == null) {
                                // Sized once, at the first '%', for the most escapes the rest of
                                // the query can hold, (length - i) / 3; later runs are shorter, so
                                // the array is reused.
                                bytes = new byte[(length - i) / 3];
                            }
                            int numBytes = 0;
                            while (true) {
                                // Each % needs two hex digits after it; e.g. a trailing "%4"
                                // throws, and the exception propagates out of accepts.
                                if (i + 2 >= length) {
                                    throw new IllegalArgumentException("Incomplete % sequence");
                                }
                                int hi = Character.digit(query.charAt(i + 1), 16);
                                int lo = Character.digit(query.charAt(i + 2), 16);
                                if (hi == -1 || lo == -1) {
                                    throw new IllegalArgumentException("Invalid % sequence");
                                }
                                bytes[numBytes++] = (byte) ((hi << 4) + lo);
                                i += 3;
                                // Consecutive escapes form one byte run so multi-byte UTF-8
                                // decodes whole; e.g. "a%C3%A9b" collects 0xC3 0xA9 and stops at
                                // 'b'.
                                if (i >= length || query.charAt(i) != '%') {
                                    break;
                                }
                            }
                            // Steps back one so the loop's ++i lands on the first char after the
                            // run.
                            i--;
                            // The return value becomes the new char count.
                            numChars = StringUtil.decodeUtf8Into(chars, numChars, bytes, 0, numBytes);
                        } else {
                            chars[numChars++] = ch;
                        }
                    }
                    query = new String(chars, 0, numChars);

                    // Everything after "session=" is taken as the JSON, including any later
                    // parameters.
                    if (query.startsWith("session=")) {
                        String sessionJson = query.substring("session=".length());
                        parseSession(sessionJson);
                    } else if (query.startsWith("auth_token=")) {
                        // State 1 is set before the call so that handleResponse and onAuthFailure
                        // act on its reply.
                        state = 1;
                        String authToken = query.substring("auth_token=".length());

                        PARAMS[0] = "auth_token";
                        PARAMS[1] = authToken;
                        PARAMS[2] = "generate_session_secret";
                        PARAMS[3] = "1";

                        request.callMethod("auth.getSession", PARAMS, 2);
                    }
                }
            }
            return false;
        }

        // Either cancel form ends the flow through dispatchResult and is not loaded.
        finished = url.contains("fbconnect:cancel") || 
            url.contains("fbconnect://cancel");

        if (finished) {
            dispatchResult();
            return false;
        }

        // Any other URL with the fbconnect prefix is refused; every remaining URL returns true.
        return !url.startsWith("fbconnect");
    }

}
