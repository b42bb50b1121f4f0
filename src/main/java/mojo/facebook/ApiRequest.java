/*
 * Signs and sends one call to the REST server. callMethod fills the shared PARAMS array with
 * key/value pairs, sorts them by key, appends an MD5 signature and posts the form on an HttpTask.
 * The task reports back through onComplete or onFailure, which pass the reused response to the
 * owning LoginFlow or signal its auth failure.
 */
package mojo.facebook;

import mojo.Platform;
import mojo.TextBuilder;
import mojo.util.StringUtil;

final class ApiRequest extends RequestListener {

    /**
     * Static, so all instances share it and each call overwrites it; 32 slots hold 16 pairs, up to
     * 7 of them fixed (4 base, ss, session_key, sig), leaving at most 9 for additionalParams.
     */
    private static final String[] PARAMS = new String[32];
    private HttpResponse response;
    private LoginFlow session;
    private String methodName;

    public ApiRequest(LoginFlow session) {
        response = new HttpResponse();
        this.session = session;
    }

    @Override public final void onFailure(HttpTask task) {
        session.onAuthFailure();
    }

    @Override public final void onComplete(HttpTask task) {
        session.handleResponse(task.getResponse());
    }

    public final void callMethod(String method, String[] additionalParams, int numParams) {
        this.methodName = method;

        int numArgs = 0;
        PARAMS[0] = "method";
        PARAMS[1] = method;
        PARAMS[2] = "api_key";
        PARAMS[3] = session.apiKey;
        PARAMS[4] = "v";
        PARAMS[5] = "1.0";
        PARAMS[6] = "format";
        PARAMS[7] = "json";

        // numArgs counts slots rather than pairs until it is halved below; the 4 base pairs take
        // slots 0 to 7, which is why ss can be written at slot 8 directly.
        numArgs += (4 * 2);
        // The app secret signs the call unless a session secret exists, in which case ss=1 is sent
        // and the session secret signs instead.
        String suffix = session.appSecret;

        if (session.sessionSecret != null) {
            PARAMS[8] = "ss";
            PARAMS[9] = "1";
            numArgs += 2;
            suffix = session.sessionSecret;
        }
        if (session.sessionKey != null) {
            PARAMS[numArgs] = "session_key";
            PARAMS[numArgs + 1] = session.sessionKey;
            numArgs += 2;
        }

        for (int i = 0; i < numParams * 2; ++i) {
            PARAMS[numArgs + i] = additionalParams[i];
        }
        numArgs += numParams * 2;
        // Now a pair count; e.g. the auth.getSession call from LoginFlow gives 4 base pairs plus 2
        // extra, 6 pairs.
        numArgs /= 2;

        // Sort query params by key
        for (int p = 0; p < numArgs; ++p) {
            String key = PARAMS[p * 2];
            int i = p;

            // Insertion sort over pairs: a key moves left past every earlier key that compares >=
            // to it, taking its value along so pairs stay together.
            while (i > 0 && PARAMS[(i * 2) - 2].compareTo(key) >= 0) {
                String tempKey = PARAMS[i * 2];
                String tempValue = PARAMS[(i * 2) + 1];
                PARAMS[i * 2] = PARAMS[(i * 2) - 2];
                PARAMS[(i * 2) + 1] = PARAMS[(i * 2) - 1];
                PARAMS[(i * 2) - 2] = tempKey;
                PARAMS[(i * 2) - 1] = tempValue;
                i--;
            }
        }

        // Build bytes for 'sig'
        TextBuilder sigBuilder = new TextBuilder();
        // Sorted pairs are joined as key=value with no separator between pairs, then the secret is
        // appended; the MD5 of that UTF-8 text, as hex, becomes sig.
        for (int i = 0; i < numArgs; ++i) {
            sigBuilder.append(PARAMS[i * 2]);
            sigBuilder.append('=');
            sigBuilder.append(PARAMS[(i * 2) + 1]);
        }
        sigBuilder.append(suffix);
        byte[] sigBytes = sigBuilder.toUtf8();
        byte[] hash = Platform.md5(sigBytes, 0, sigBytes.length);

        // Add hashed bytes as 'sig'
        String sig = StringUtil.toHex(hash);
        // sig goes after the sorted pairs and is not part of its own input.
        PARAMS[numArgs * 2] = "sig";
        PARAMS[(numArgs * 2) + 1] = sig;
        ++numArgs;

        HttpRequest request = HttpRequest.postForm(
            "https://api.facebook.com/restserver.php", PARAMS, numArgs);

        HttpTask task = Platform.createHttpTask(request, response, this);
        task.start();
    }

}
