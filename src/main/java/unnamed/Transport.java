package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Sends TokenClient's requests one after another on a thread of its own, so the UI thread never
 * waits on the network. A request is tried once and then up to its retry count again, a second
 * apart; its answer goes to the client's handleResponse, and a request that fails every try is
 * told to MainScreen.onNetworkError, which hands it to the screen that waits.
 */
public final class Transport implements Runnable {
    private final MainScreen main;
    private final Vector queue = new Vector();
    private Thread worker;

    public Transport(MainScreen main) {
        this.main = main;
    }

    /** Queues the request and starts the sending thread when none runs. */
    public final void send(ByteUtil request) {
        synchronized (queue) {
            queue.addElement(request);
            // worker is checked and set under the queue lock, which run also holds when it clears
            // worker. A request added just as the thread exits therefore starts a new thread
            // rather than waiting in the queue.
            if (worker == null) {
                worker = new Thread(this);
                worker.start();
            }
        }
    }

    public final void run() {
        while (true) {
            ByteUtil request;
            synchronized (queue) {
                if (queue.isEmpty()) {
                    // Cleared while the queue is still locked and empty, so the next send sees no
                    // worker and starts one.
                    worker = null;
                    return;
                }
                request = (ByteUtil) queue.elementAt(0);
                queue.removeElementAt(0);
            }
            // The network call runs outside the lock, so send never waits on it.
            request.responseData = fetch(request);
            try {
                // A request that failed every try always goes to onNetworkError, whatever
                // notifyClient says. A request that got an answer reaches its client only when
                // notifyClient is set.
                if (request.responseData == null) {
                    main.onNetworkError();
                } else if (request.notifyClient) {
                    request.client.handleResponse(request);
                }
            } catch (RuntimeException e) {
                // a fault in one answer's handling must not stop the requests queued after it
                e.printStackTrace();
            }
        }
    }

    /** The answer's bytes, or null when every try failed. */
    private static byte[] fetch(ByteUtil request) {
        // Example: retryCount 2 gives up to 3 tries, with 1-second pauses before the second and
        // third.
        for (int attempt = 0; attempt <= request.retryCount; attempt++) {
            if (attempt > 0) {
                try {
                    // An interrupt only cuts the pause short; the retry still happens.
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                }
            }
            try {
                return exchange(request);
            } catch (Exception e) {
                // Any exception, not just an IOException, counts as a failed try and is logged
                // with the URL.
                System.out.println(new StringBuffer("request failed: ").append(request.url).append(' ').append(e.getMessage()).toString());
            }
        }
        return null;
    }

    /** One HTTP exchange: the request's data as the body, the 200 answer's body as the result. */
    private static byte[] exchange(ByteUtil request) throws IOException {
        HttpConnection connection = null;
        OutputStream out = null;
        InputStream in = null;
        try {
            // The third argument asks for timeout exceptions, so a stalled connection ends as a
            // failed try.
            connection = (HttpConnection) Connector.open(request.url, Connector.READ_WRITE, true);
            connection.setRequestMethod(request.method);
            if (HttpConnection.POST.equals(request.method)) {
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                connection.setRequestProperty("Content-Length", String.valueOf(request.data.length));
                out = connection.openOutputStream();
                out.write(request.data);
                // out is nulled once closed so that finally does not close it a second time.
                out.close();
                out = null;
            }
            // Any status but 200 is thrown as an IOException and retried like a network error.
            int status = connection.getResponseCode();
            if (status != HttpConnection.HTTP_OK) {
                throw new IOException(new StringBuffer("HTTP ").append(status).toString());
            }
            in = connection.openInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            int n;
            // read returns -1 at the end of the body; a read of 0 also ends the loop.
            while ((n = in.read(buf)) > 0) {
                body.write(buf, 0, n);
            }
            return body.toByteArray();
        } finally {
            // Each stream is closed in its own try, so a failing close does not skip the ones
            // after it.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
