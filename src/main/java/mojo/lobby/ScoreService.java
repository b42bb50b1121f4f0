/*
 * Talks to a remote lobby score server through signed HTTP query requests and reports each outcome
 * as a numbered task code passed to dispatch. The public calls fill the shared static PARAMS array
 * with key/value pairs and hand it to sendRequest. sendRequest appends the method name, sorts the
 * pairs, signs them with an MD5 over the pairs plus the project string, and starts an HTTP task.
 * One HttpResponse and the method field serve every call, so onComplete and onFailure route the
 * result by whichever method was sent last. openSession has to complete first, since the other
 * calls send the sessionId it stores.
 */
package mojo.lobby;

import mojo.Platform;
import mojo.TextBuilder;
import mojo.facebook.HttpResponse;
import mojo.facebook.HttpRequest;
import mojo.facebook.HttpTask;
import mojo.facebook.JsonHelper;
import mojo.facebook.RequestListener;
import mojo.util.ObjectList;
import mojo.util.ObjectMap;
import mojo.util.StringUtil;

public final class ScoreService extends RequestListener {
    public static final int TASK_OPEN_SESSION_FAILED = 1;
    public static final int TASK_OPEN_SESSION_COMPLETE = 2;
    public static final int TASK_SEND_SCORE_FAILED = 3;
    public static final int TASK_SEND_SCORE_COMPLETE = 4;
    public static final int TASK_GET_SCORES_FAILED = 5;
    public static final int TASK_GET_SCORES_COMPLETE = 6;
    public static final int TASK_GET_PROFILE_FAILED = 7;
    public static final int TASK_GET_PROFILE_COMPLETE = 8;
    public static final int TASK_UPDATE_PROFILE_FAILED = 9;
    public static final int TASK_UPDATE_PROFILE_COMPLETE = 10;
    
	private static final String URL_SERVICE = "https://score-server.example/lobby";
	/**
	 * PARAMS has 16 slots, which is eight key/value pairs; updateProfile at its largest uses
	 * session, five profile fields, method and sig, exactly eight.
	 */
	private static final int MAX_PARAMS = 8;
	private static final String[] PARAMS = new String[MAX_PARAMS << 1];

    private String project;

    /**
     * Set only by onComplete for openSession, and sent as the session parameter by every later
     * call; null means not logged in.
     */
    private String sessionId;
    /**
     * Holds the name of the last request sent; the callbacks compare it by reference, which
     * matches because sendRequest is only called with string literals.
     */
    private String method;
    /**
     * Reused for every task, so its body always belongs to the most recent request.
     */
    private HttpResponse response = new HttpResponse();

    public ScoreService(String project) {
        this.project = project;
    }

    /**
     * Returns null rather than throwing when parseJson yields anything other than an ObjectMap,
     * such as a top-level array.
     */
    private static ObjectMap parseMap(String text) {
        Object value = JsonHelper.parseJson(text, null);
        if (value instanceof ObjectMap) {
            return (ObjectMap) value;
        }
        return null;
    }

    /**
     * count is the number of pairs already in params; the method and sig pairs are written right
     * after them, so params needs room for count + 2 pairs.
     */
    private void sendRequest(String method, String[] params, int count) {
        int i, j, o = 0, n;
        String key = "", value = null;
        this.method = method;
        
        params[(count << 1) + o++] = "method";
        params[(count << 1) + o++] = method;
        
        // sort the key/value pairs by key
        n = ((count << 1) + o) / 2;
        for (i = 0; i < n; i++) {
            key = params[i << 1];

            // move the current pair in front of every preceding key that is not smaller
            for (j = i; j > 0 && params[((j << 1) - 2)].compareTo(key) >= 0; j--) {
                // swap it
                key = params[j << 1];
                value = params[(j << 1) + 1];
                params[j << 1] = params[(j << 1) - 2];
                params[(j << 1) + 1] = params[(j << 1) - 1];
                params[(j << 1) - 2] = key;
                params[(j << 1) - 1] = value;
            }
        }

        // The signed text runs every key=value together with no separators, then adds the project
        // string; for openSession with project P and device id U it is
        // method=openSessionproject=Pudid=U followed by P.
        n = ((count << 1) + o) / 2;
        TextBuilder tb = new TextBuilder();
        for (i = 0; i < n; i++) {
            tb.append(params[i << 1]);
            tb.append('=');
            tb.append(params[(i << 1) + 1]);
        }
        tb.append(project);
        byte[] bytes = tb.toUtf8();
        String sig = StringUtil.toHex(Platform.md5(bytes, 0, bytes.length));
        
        // sig is added after sorting and hashing, so it is not part of the signed text and always
        // comes last.
        params[(count << 1) + o++] = "sig";
        params[(count << 1) + o++] = sig;
        
        // The last argument turns the slot count back into a pair count, which is count + 2
        // including sig.
        HttpRequest request = HttpRequest.withQuery(URL_SERVICE, params, (o + (count << 1)) / 2);
        HttpTask task = Platform.createHttpTask(request, response, this);
        task.start();
    }
    
    public final void sendScore(int mode, int value) {
        int o = 0;
        PARAMS[o++] = "session";
        PARAMS[o++] = sessionId;
        PARAMS[o++] = "mode";
        PARAMS[o++] = String.valueOf(mode);
        PARAMS[o++] = "value";
        PARAMS[o++] = String.valueOf(value);
        sendRequest("sendScore", PARAMS, o / 2);
    }

    public final void getScores(int scope, int mode, int limit) {
        int o = 0;
        PARAMS[o++] = "session";
        PARAMS[o++] = sessionId;
        PARAMS[o++] = "scope";
        PARAMS[o++] = String.valueOf(scope);
        if (mode > 0) {
            PARAMS[o++] = "mode";
            PARAMS[o++] = String.valueOf(mode);
        }
        PARAMS[o++] = "limit";
        PARAMS[o++] = String.valueOf(limit);
        // o is always even here, so (o + 1) / 2 equals o / 2; mode is left out when it is not
        // positive, giving three or four pairs.
        sendRequest("getScores", PARAMS, (o + 1) / 2);
    }

    public final boolean isLoggedIn() {
        return sessionId != null;
    }

    @Override
    public final void onFailure(HttpTask task) {
        // Each failure maps to the FAILED code for the last method sent; an unmatched method
        // dispatches nothing.
        if (method == "openSession") {
            dispatch(TASK_OPEN_SESSION_FAILED, null);
        } else if (method == "sendScore") {
            dispatch(TASK_SEND_SCORE_FAILED, null);
        } else if (method == "getScores") {
            dispatch(TASK_GET_SCORES_FAILED, null);
        } else if (method == "getProfile") {
            dispatch(TASK_GET_PROFILE_FAILED, null);
        } else if (method == "updateProfile") {
            dispatch(TASK_UPDATE_PROFILE_FAILED, null);
        }
    }
    
    public final void updateProfile(Profile profile) {
        int o = 0;
        PARAMS[o++] = "session";
        PARAMS[o++] = sessionId;
        // Only non-null profile fields become parameters, so the pair count ranges from one to
        // six.
        if (profile.name != null) {
            PARAMS[o++] = "name";
            PARAMS[o++] = profile.name;
        }
        if (profile.model != null) {
            PARAMS[o++] = "model";
            PARAMS[o++] = profile.model;
        }
        if (profile.system != null) {
            PARAMS[o++] = "system";
            PARAMS[o++] = profile.system;
        }
        if (profile.country != null) {
            PARAMS[o++] = "country";
            PARAMS[o++] = profile.country;
        }
        if (profile.language != null) {
            PARAMS[o++] = "language";
            PARAMS[o++] = profile.language;
        }
        sendRequest("updateProfile", PARAMS, o / 2);
    }
    
    public final void openSession() {
        String udid = Platform.getDeviceId();
        int o = 0;
        PARAMS[o++] = "udid";
        PARAMS[o++] = udid;
        PARAMS[o++] = "project";
        PARAMS[o++] = project;
        sendRequest("openSession", PARAMS, o / 2);
    }

    @Override
    public final void onComplete(HttpTask task) {
        ObjectMap map;
        if (method == "openSession") {
            map = parseMap(response.getBodyString());
            if (map == null) {
                dispatch(TASK_OPEN_SESSION_FAILED, null);
                return;
            }
            // This is assigned before the null check, so a reply without a session string also
            // clears any earlier session and isLoggedIn turns false.
            sessionId = JsonHelper.getStringParam(map, "session", null);
            if (sessionId == null) {
                dispatch(TASK_OPEN_SESSION_FAILED, null);
                return;
            }
            int userId = JsonHelper.getIntParam(map, "user", -1);
            Profile profile = new Profile();
            profile.name = JsonHelper.getStringParam(map, "name", null);
            profile.model = JsonHelper.getStringParam(map, "model", null);
            profile.system = JsonHelper.getStringParam(map, "system", null);
            profile.country = JsonHelper.getStringParam(map, "country", null);
            profile.language = JsonHelper.getStringParam(map, "language", null);
            dispatch(TASK_OPEN_SESSION_COMPLETE, profile);
        } else if (method == "sendScore") {
            dispatch(TASK_SEND_SCORE_COMPLETE, null);
        } else if (method == "getScores") {
            // getScores expects a JSON array; a top-level object is reported as
            // TASK_GET_SCORES_FAILED.
            Object json = JsonHelper.parseJson(response.getBodyString(), null);
            ObjectList list = null;
            if (json instanceof ObjectList) {
                list = (ObjectList) json;
            }
            if (list == null) {
                dispatch(TASK_GET_SCORES_FAILED, null);
                return;
            }
            ScoreEntry[] scores = new ScoreEntry[list.size()];
            for (int i = 0; i < scores.length; ++i) {
                // Each element is cast to ObjectMap, so a non-object entry throws instead of
                // dispatching a failure; missing fields fall back to age 0, rank -1, value 0 and a
                // null user.
                map = (ObjectMap) list.get(i);
                int age = JsonHelper.getIntParam(map, "age", 0);
                int rank = JsonHelper.getIntParam(map, "rank", -1);
                int value = JsonHelper.getIntParam(map, "value", 0);
                String user = JsonHelper.getStringParam(map, "user", null);
                String country = JsonHelper.getStringParam(map, "country", null);
                ScoreEntry entry = new ScoreEntry();
                entry.age = age;
                entry.rank = rank;
                entry.value = value;
                entry.user = user;
                scores[i] = entry;
            }
            dispatch(TASK_GET_SCORES_COMPLETE, scores);
        } else if (method == "getProfile") {
            map = parseMap(response.getBodyString());
            if (map == null) {
                dispatch(TASK_GET_PROFILE_FAILED, null);
                return;
            }
            Profile profile = new Profile();
            profile.name = JsonHelper.getStringParam(map, "name", null);
            profile.model = JsonHelper.getStringParam(map, "model", null);
            profile.system = JsonHelper.getStringParam(map, "system", null);
            profile.country = JsonHelper.getStringParam(map, "country", null);
            profile.language = JsonHelper.getStringParam(map, "language", null);
            dispatch(TASK_GET_PROFILE_COMPLETE, profile);
        } else if (method == "updateProfile") {
            dispatch(TASK_UPDATE_PROFILE_COMPLETE, null);
        }
    }
}
