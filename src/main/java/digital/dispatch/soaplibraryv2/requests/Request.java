/*
 * Turns a method name and its ordered fields into a SOAP 1.1 envelope, posts it over HTTP on a
 * worker thread, and hands the first element inside the reply's Body to the subclass on the main
 * looper. sendRequest starts a one-second tick on the main looper beside the worker. The timeout,
 * the worker's failure and the answer each end through the finished flag, which is only read and
 * set on the main thread, so at most one of them is reported. progressStopped, set by
 * cancelProgress from another thread, mutes the ticks and any later failure.
 */
package digital.dispatch.soaplibraryv2.requests;

import android.os.Handler;
import android.os.Looper;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * One SOAP 1.1 call. Subclasses add setters that put fields (in call order) and turn the parsed
 * answer into their listener's callbacks. sendRequest posts the envelope on its own thread; every
 * callback arrives on the main thread. A timer reports progress 0..100 over timeoutSeconds and
 * ends in onError() when no answer came; an answer reports 100 before its callback.
 */
public abstract class Request {

    /**
     * Receives the progress reports and the single error report, always on the main thread.
     */
    public interface IRequestTimerListener {
        void onError();

        void onProgressUpdate(int progress);
    }

    /** Seconds to wait for an answer (also the connect and read timeout). */
    public static int timeoutSeconds = 30;

    private final String name;
    private final IRequestTimerListener timerListener;
    /**
     * Insertion-ordered, so the elements follow the order of each field's first put, and putting a
     * field again replaces its value in place.
     */
    private final Map<String, Object> fields = new LinkedHashMap<String, Object>();
    // finished changes on the main thread; progressStopped on the caller's thread.
    private volatile boolean finished, progressStopped;
    private int ticks;
    /**
     * Assigned by sendRequest on the caller's thread and used by the worker to post its outcome,
     * hence volatile.
     */
    private volatile Handler main;
    private Runnable tick;

    protected Request(String methodName, IRequestTimerListener timerListener) {
        this.name = methodName;
        this.timerListener = timerListener;
    }

    protected void put(String field, Object value) {
        // A null value is stored as "", so the envelope writes an empty element instead of failing
        // when it calls toString.
        fields.put(field, value == null ? "" : value);
    }

    /** Called on the main thread with the element inside soap:Body. */
    protected abstract void deliver(Element result);

    /** Stops the progress timer; an answer that still arrives is delivered, a failure is not. */
    public void cancelProgress() {
        progressStopped = true;
        // Before sendRequest, main is null; the flag alone then makes the first tick return
        // without reporting.
        if (main != null) {
            main.removeCallbacks(tick);
        }
    }

    public void sendRequest(final String nameSpace, final String url) {
        // The handler is bound to the main looper, so every tick, outcome and listener call below
        // runs on the main thread, whichever thread calls this.
        main = new Handler(Looper.getMainLooper());
        // One tick a second on the main looper's clock.
        tick = new Runnable() {
            public void run() {
                if (finished || progressStopped) return;
                // With timeoutSeconds 30, tick 0 reports 0, tick 1 reports 3, tick 29 reports 96,
                // and tick 30 reaches 100 and fails about 30 s after sending. The division needs
                // timeoutSeconds above zero.
                int p = ticks++ * 100 / timeoutSeconds;
                if (p >= 100) {
                    fail();
                } else {
                    timerListener.onProgressUpdate(p);
                    main.postDelayed(this, 1000);
                }
            }
        };
        // Posted at once rather than delayed, so progress 0 is reported immediately.
        main.post(tick);
        // Built on the caller's thread before the worker starts, so fields put after sendRequest
        // returns do not reach this call.
        final String envelope = envelope(nameSpace);
        new Thread(new Runnable() {
            public void run() {
                Runnable outcome;
                try {
                    final Element result = post(nameSpace, url, envelope);
                    outcome = new Runnable() {
                        public void run() {
                            // The timer may already have failed; the late answer is then dropped,
                            // so the listener never hears both an error and an answer.
                            if (finished) return;
                            finished = true;
                            main.removeCallbacks(tick);
                            // After cancelProgress the answer is still delivered, but without the
                            // 100 report.
                            if (!progressStopped) timerListener.onProgressUpdate(100);
                            deliver(result);
                        }
                    };
                } catch (Exception e) {
                    outcome = new Runnable() {
                        public void run() {
                            // After cancelProgress a failure reports nothing, neither 100 nor
                            // onError.
                            if (!progressStopped) fail();
                        }
                    };
                }
                main.post(outcome);
            }
        }, "soap-" + name).start();
    }

    /**
     * Shared by the timeout tick and the worker's failure outcome; the finished check turns
     * whichever comes second into a no-op.
     */
    private void fail() {
        if (finished) return;
        finished = true;
        main.removeCallbacks(tick);
        timerListener.onProgressUpdate(100);
        timerListener.onError();
    }

    /**
     * For GetVersion with sysID "1", the body holds an ns:GetVersion element declaring the escaped
     * namespace and wrapping one sysID element with text 1. Field keys and the method name are
     * written unescaped, so they must be valid XML names.
     */
    private String envelope(String ns) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope"
                + " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>");
        sb.append("<ns:").append(name).append(" xmlns:ns=\"").append(esc(ns)).append("\">");
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            sb.append('<').append(f.getKey()).append('>');
            // A List field becomes one element holding a string child per item; for example a list
            // [a, b] gives two string children.
            if (f.getValue() instanceof List) {
                for (Object item : (List<?>) f.getValue())
                    sb.append("<string>").append(esc(String.valueOf(item))).append("</string>");
            } else {
                sb.append(esc(f.getValue().toString()));
            }
            sb.append("</").append(f.getKey()).append('>');
        }
        return sb.append("</ns:").append(name).append("></soap:Body></soap:Envelope>").toString();
    }

    private static String esc(String s) {
        // The & is replaced first so the entities added afterwards are not escaped again: "a<b&c"
        // becomes "a&lt;b&amp;c".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    private Element post(String ns, String url, String envelope) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Both limits are in milliseconds, 30000 each for the default. Connect and read can
            // together outlast the tick timer, which may fail the call first.
            conn.setConnectTimeout(timeoutSeconds * 1000);
            conn.setReadTimeout(timeoutSeconds * 1000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // The namespace and method name are run together inside double quotes, with no
            // separator added between them.
            conn.setRequestProperty("SOAPAction", "\"" + ns + name + "\"");
            byte[] body = envelope.getBytes("UTF-8");
            // This is the byte count of the UTF-8 body, not the string length, so non-ASCII text
            // counts every byte it uses.
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            // A SOAP fault comes with status 500 and is delivered as an error answer.
            int code = conn.getResponseCode();
            // The body of a 500 reply is only reachable through the error stream; getInputStream
            // throws for such codes.
            InputStream in = code == 200 ? conn.getInputStream() : conn.getErrorStream();
            // Any other status, or a reply without a body, throws, and sendRequest turns that into
            // a failure.
            if (in == null || (code != 200 && code != 500)) throw new Exception("HTTP " + code);
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            // read returns -1 at end of stream, and it never returns 0 with this non-empty buffer,
            // so the loop ends only there.
            for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
            in.close();
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Namespace awareness lets the "*" lookups here match "Body" under any prefix, and
            // lets ResponseWrapper's getLocalName see "Fault".
            f.setNamespaceAware(true);
            Element env = f.newDocumentBuilder().parse(new ByteArrayInputStream(buf.toByteArray()))
                    .getDocumentElement();
            Node soapBody = env.getElementsByTagNameNS("*", "Body").item(0);
            // This skips the whitespace text between tags and returns the first element child,
            // which is either the method's answer element or a soap Fault.
            for (Node n = soapBody.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element) return (Element) n;
            throw new Exception("empty SOAP body");
        } finally {
            // This runs after success and after every exception, once the body has been read fully
            // into memory.
            conn.disconnect();
        }
    }
}
