/*
 * Performs one HTTP request on a new thread: run opens the connection, writes any body, stores the
 * code and the response or error body in the shared HttpResponse, then posts an EventDispatcher
 * through Platform.postTask instead of calling the listener on this thread. status goes from 0 to
 * 1 in start, then to 2 when done or 3 if cancelled; any failure leaves code 400, which routes to
 * onFailure.
 */
package mojo.facebook;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CancellationException;

import mojo.Platform;
import mojo.util.ObjectList;

public final class HttpTask implements Runnable {

    private HttpRequest request;
    private HttpResponse response;
    private Thread thread;
    private int status;
    RequestListener listener;

    public HttpTask(HttpRequest request, HttpResponse response, RequestListener listener) {
        this.request = request;
        this.response = response;
        this.listener = listener;
    }

    public final HttpResponse getResponse() {
        return response;
    }

    public final void start() {
        // A task runs only once; a second start throws.
        if (status != 0) {
            throw new IllegalStateException();
        }
        status = 1;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Stops early at end of stream, so the count returned may be less than size.
     */
    private static int readFully(InputStream in, byte[] buffer, int size) throws IOException {
        int numRead = 0;
        while (numRead < size) {
            int count = in.read(buffer, numRead, size - numRead);
            if (count == -1) {
                break;
            }
            numRead += count;
        }
        return numRead;
    }

    /**
     * An unknown length (-1) is read in 4096-byte blocks until one comes back short, then joined;
     * e.g. 10000 bytes fill blocks of 4096, 4096 and 1808, copied to offsets 0, 4096 and 8192,
     * while exactly 8192 bytes reads a third, empty block.
     */
    private static byte[] readAll(InputStream in, int length) throws IOException {
        final int blockSize = 1 << 12;
        byte[] body;
        if (length >= 0) {
            body = new byte[length];
            readFully(in, body, length);
        } else {
            ObjectList blocks = new ObjectList();
            int numBytes = 0;

            while (true) {
                byte[] buffer = new byte[blockSize];
                blocks.add(buffer);

                int numRead = readFully(in, buffer, blockSize);
                numBytes += numRead;
                if (numRead < blockSize) {
                    break;
                }
            }

            body = new byte[numBytes];
            for (int i = 0, ln = blocks.size(); i < ln; ++i) {
                byte[] block = (byte[])blocks.get(i);
                // numBytes counts down what is left, so only the last block copies a partial
                // length.
                int size = Math.min(numBytes, blockSize);
                System.arraycopy(block, 0, body, i << 12, size);
                numBytes -= size;
            }
        }

        return body;
    }

    @Override
    public final void run() {
        boolean cancelled = false;
        try {
            HttpRequest request = this.request;
            HttpResponse response = this.response;
            response.setBody(null);
            // Preset to 400 so that an exception before a response code arrives counts as failure.
            response.setCode(HttpURLConnection.HTTP_BAD_REQUEST);

            // This is a static setting and applies to every HttpURLConnection in the process.
            HttpURLConnection.setFollowRedirects(true);
            HttpURLConnection conn = null;
            try {
                URL url = new URL(request.getUrl());
                conn = (HttpURLConnection)url.openConnection();
                byte[] body = request.getBody();
                conn.setDoInput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod(request.getMethod());
                // Only the connect step is bounded; no read timeout is set here.
                conn.setConnectTimeout(10000);
                if (body != null) {
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", request.getContentType());
                    conn.setRequestProperty("Content-Length", Integer.toString(body.length));
                }
                conn.connect();
                if (body != null) {
                    OutputStream out = conn.getOutputStream();
                    out.write(body);
                    out.close();
                }

                int code = conn.getResponseCode();
                response.setCode(code);

                String contentType = conn.getContentType();
                String charset = null;
                if (contentType != null && conn.getContentEncoding() == null) {
                    int charsetIndex = contentType.indexOf("charset=");
                    if (charsetIndex != -1) {
                        charset = contentType.substring(charsetIndex + "charset=".length());
                        int end = contentType.indexOf(";");
                        if (end == -1) {
                            end = charsetIndex;
                        }
                        contentType = contentType.substring(0, end);
                    }
                }

                InputStream in;
                // Non-200 codes read the error stream so its body is still kept; that stream may
                // be null, hence the check below.
                if (code == HttpURLConnection.HTTP_OK) {
                    in = conn.getInputStream();
                } else {
                    in = conn.getErrorStream();
                }

                if (in != null) {
                    response.setBody(readAll(in, conn.getContentLength()));
                    in.close();
                }
            } catch (Exception e) {
                // Any exception resets the code to 400 even if one was already received;
                // disconnect still runs in finally.
                response.setCode(HttpURLConnection.HTTP_BAD_REQUEST);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            thread = null;
        } catch (CancellationException e) {
            cancelled = true;
        } catch (Throwable e) {
        }

        status = 2;
        if (cancelled) {
            status = 3;
            Platform.postTask(new EventDispatcher(this, 2));
        } else if (response.getCode() == HttpURLConnection.HTTP_OK) {
            // Only 200 reaches onComplete; every other code, including other 2xx codes, goes to
            // onFailure.
            Platform.postTask(new EventDispatcher(this, 3));
        } else {
            Platform.postTask(new EventDispatcher(this, 1));
        }
    }

}
