/*
 * Client side of the score and lobby protocol. Callers only queue requests; tick, which
 * Config.tick calls, posts the head of the queue to the Server-URL property as a Params body and
 * reads a Params answer. The queue starts with Connect, whose answer supplies the actor number for
 * later requests and the rows of the PlayerTable. Poll answers feed events to that table and adapt
 * the poll interval, and score answers go to the form as formatted lines.
 */
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

public final class Session {
    public String scoreUrl;
    public boolean everConnected;
    PlayerTable playerTable;

    private final String serverUrl;
    private final String address;
    private final String appKey;
    private final ScoreForm form;
    private final Vector queue = new Vector();
    private String language;
    private Integer actorNr;
    private long connectStart;
    private long lastPoll;
    private int idlePolls;

    public Session(MIDlet main, String address, String appKey, ScoreForm form) {
        serverUrl = main.getAppProperty("Server-URL");
        this.address = address;
        this.appKey = appKey;
        this.form = form;
        queue.addElement(request("Connect", null));
        Config.session = this;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void poll() {
        long now = System.currentTimeMillis();
        // lastPoll starts at 0, so the first call queues a Poll at once; later calls queue one
        // only after pollFrequency ms have passed.
        if (now - lastPoll >= Config.pollFrequency) {
            lastPoll = now;
            queue.addElement(request("Poll", null));
        }
    }

    public void submitScores(long value, byte[] columns, byte kind, String[] info, String format) {
        Params request = request("Submit", format);
        request.put("Value", new Long(value));
        request.put("Columns", columns);
        request.put("Kind", new Byte(kind));
        request.put("Info", info);
        queue.addElement(request);
    }

    public void sendRequest(int rank, int count, String format, String order, Hashtable filter) {
        Params request = list(count, format, order);
        request.put("Rank", new Integer(rank));
        queue.addElement(request);
    }

    public void sendRequest(String actorNr, int offset, int count, String format, String order, Hashtable filter) {
        Params request = list(count, format, order);
        request.put("Actor", actorNr);
        request.put("Offset", new Integer(offset));
        queue.addElement(request);
    }

    private Params list(int count, String format, String order) {
        Params request = request("List", format);
        request.put("Count", new Integer(count));
        request.put("Order", order);
        return request;
    }

    private Params request(String op, String format) {
        Params request = new Params();
        request.put("Op", op);
        // Only score requests carry a format. They need scoreUrl set first, since Hashtable
        // rejects a null value with NullPointerException.
        if (format != null) {
            request.put("Format", format);
            request.put("Table", scoreUrl);
        }
        return request;
    }

    synchronized void tick() {
        if (queue.isEmpty())
            return;
        Params request = (Params)queue.elementAt(0);
        String op = (String)request.get("Op");
        boolean connect = op.equals("Connect");
        long now = System.currentTimeMillis();
        // Zero means not yet started. The field is set on the first tick only and never reset, so
        // the Connect timeout counts from that first attempt.
        if (connectStart == 0)
            connectStart = now;
        Params answer = send(request);
        // A failed Connect stays at the head and is retried on the next tick until requestTimeout
        // ms have passed; the requests behind it wait.
        if (answer == null && connect && now - connectStart < Config.requestTimeout)
            return;
        // From here on the head is consumed whatever the outcome, so a failed Poll, Submit or List
        // is lost.
        queue.removeElementAt(0);
        if (answer == null) {
            if (connect)
                form.onStatus(202);
        } else if (connect) {
            actorNr = (Integer)answer.get("ActorNr");
            playerTable = new PlayerTable(answer, this);
            everConnected = true;
            form.onStatus(0);
        } else if (op.equals("Poll")) {
            Vector events = (Vector)answer.get("Events");
            for (int i = 0; i < events.size(); i++) {
                Hashtable event = (Hashtable)events.elementAt(i);
                playerTable.handleEvent(((Integer)event.get("Code")).intValue(), event);
            }
            // Example with defaultPollFrequency 100, pollIdle 3 and pollMultiplier 2: three empty
            // polls in a row raise the interval to 200, and three more raise it to 400. Any answer
            // with events sets it back to 100.
            if (!events.isEmpty()) {
                idlePolls = 0;
                Config.pollFrequency = Config.defaultPollFrequency;
            } else if (++idlePolls >= Config.pollIdle) {
                idlePolls = 0;
                Config.pollFrequency *= Config.pollMultiplier;
            }
        } else {
            // Entries are laid out with the Format of the request that asked for them.
            form.updateScores(((Integer)answer.get("Code")).intValue(),
                    format((Vector)answer.get("Entries"), (String)request.get("Format")));
            form.onResult(((Integer)answer.get("Result")).intValue());
        }
    }

    void leave() {
        // Leave is sent at once on the caller's thread, outside the queue, and its answer is
        // ignored.
        send(request("Leave", null));
    }

    private Params send(Params request) {
        // The common fields are written into the request itself, so a retried Connect just
        // overwrites them. ActorNr is added only once Connect has answered.
        request.put("Address", address);
        request.put("AppKey", appKey);
        if (language != null)
            request.put("Language", language);
        if (actorNr != null)
            request.put("ActorNr", actorNr);
        HttpConnection connection = null;
        try {
            connection = (HttpConnection)Connector.open(serverUrl);
            connection.setRequestMethod(HttpConnection.POST);
            DataOutputStream out = connection.openDataOutputStream();
            request.write(out);
            out.close();
            int code = connection.getResponseCode();
            // Non-200 answers and I/O failures are reported to the form and returned as null,
            // which tick treats as a failed request.
            if (code != HttpConnection.HTTP_OK) {
                form.onMessage(">> HTTP-ResponseCode " + code);
                return null;
            }
            return Params.read(connection.openDataInputStream());
        } catch (IOException e) {
            form.onMessage("<> IOException " + e.getMessage());
            return null;
        } finally {
            try {
                if (connection != null)
                    connection.close();
            } catch (IOException ignore) {
            }
        }
    }

    // {i} id, {p,N} rank padded to N digits, {csK} custom string K, {s} value; "$$" starts the next record.
    static String[] format(Vector entries, String format) {
        // Each entry is rendered on its own. A format with k "$$" separators gives k+1 records per
        // entry, and all records are collected in one flat array in entry order.
        Vector records = new Vector();
        for (int e = 0; e < entries.size(); e++) {
            Hashtable entry = (Hashtable)entries.elementAt(e);
            StringBuffer record = new StringBuffer();
            for (int i = 0; i < format.length(); i++) {
                char c = format.charAt(i);
                // This is tested before '{', and i++ skips the second '$', so a lone '$' is copied
                // as text.
                if (format.startsWith("$$", i)) {
                    records.addElement(record.toString());
                    record.setLength(0);
                    i++;
                } else if (c == '{') {
                    // A '{' with no closing '}' makes indexOf return -1 and substring throw.
                    // Unknown field names add nothing.
                    int end = format.indexOf('}', i);
                    String field = format.substring(i + 1, end);
                    i = end;
                    if (field.equals("i"))
                        record.append(entry.get("Id"));
                    else if (field.equals("s"))
                        record.append(entry.get("Value"));
                    else if (field.startsWith("cs"))
                        record.append(((String[])entry.get("Custom"))[Integer.parseInt(field.substring(2))]);
                    else if (field.startsWith("p,")) {
                        String rank = entry.get("Rank").toString();
                        // Zeros pad the rank up to N digits but never cut it: rank 123 gives 0123
                        // for {p,4} and stays 123 for {p,2}.
                        for (int n = Integer.parseInt(field.substring(2)) - rank.length(); n > 0; n--)
                            record.append('0');
                        record.append(rank);
                    }
                } else
                    record.append(c);
            }
            records.addElement(record.toString());
        }
        String[] result = new String[records.size()];
        records.copyInto(result);
        return result;
    }
}
