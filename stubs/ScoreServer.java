// Stand-in for the game's score and lobby server, which is not part of this project: Params over HTTP POST on a
// loopback port, lobbies of actors with their event queues, score tables in memory. Each console line
// "CODE key=value ..." is queued as an event for every actor.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.util.*;

public final class ScoreServer {
    static int lastActor;
    static final Map<Integer, String[]> actors = new HashMap<>();
    static final Map<Integer, Vector<Object>> events = new HashMap<>();
    static final Map<Object, Map<Integer, Params>> tables = new HashMap<>();

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; ) {
            Params event = new Params();
            for (String word : ("Code=" + line.trim()).split("\\s+")) {
                String[] pair = word.split("=", 2);
                event.put(pair[0], pair[1].matches("-?\\d+") ? Integer.valueOf(pair[1]) : pair[1]);
            }
            queue(event, null);
        }
    }

    static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ScoreServer::handle);
        server.start();
        return server;
    }

    static void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        answer(Params.read(new DataInputStream(exchange.getRequestBody()))).write(new DataOutputStream(body));
        exchange.sendResponseHeaders(200, body.size());
        exchange.getResponseBody().write(body.toByteArray());
        exchange.close();
    }

    static synchronized void queue(Params event, String lobby) {
        for (String[] row : actors.values())
            if (lobby == null || lobby.equals(row[5]))
                events.get(Integer.valueOf(row[0])).add(event);
    }

    static synchronized Params answer(Params request) {
        String op = (String)request.get("Op");
        Integer actor = (Integer)request.get("ActorNr");
        Params answer = new Params();
        System.out.printf("%tT %s actor %s%n", new Date(), op, actor);
        if (op.equals("Connect")) {
            actor = ++lastActor;
            String lobby = ((String)request.get("Address")).replaceAll(".*b=(.*?);.*", "$1");
            String[] row = {actor.toString(), "Player" + actor, "1", "0", "u" + actor, lobby};
            Params join = event(5, actor);
            String[] keys = {"Username", "Status", "Skill", "UserID", "Lobby"};
            for (int i = 0; i < keys.length; i++)
                join.put(keys[i], row[i + 1]);
            queue(join, lobby);
            actors.put(actor, row);
            events.put(actor, new Vector<>());
            List<String> rows = new ArrayList<>();
            for (String[] other : actors.values())
                if (other[5].equals(lobby))
                    rows.addAll(Arrays.asList(other));
            answer.put("ActorNr", actor);
            answer.put(Config.ROWS_DATA, rows.toArray(new String[0]));
            for (String key : new String[] {Config.ROW_COUNT, Config.ROW_LIMIT, Config.LIMIT})
                answer.put(key, 15);
        } else if (op.equals("Poll"))
            answer.put("Events", events.containsKey(actor) ? events.put(actor, new Vector<>()) : new Vector<>());
        else if (op.equals("Leave")) {
            String[] row = actors.remove(actor);
            events.remove(actor);
            if (row != null)
                queue(event(2, actor), row[5]);
        } else {
            Map<Integer, Params> table = tables.computeIfAbsent(request.get("Table"), name -> new HashMap<>());
            if (op.equals("Submit")) {
                Params entry = new Params();
                entry.put("Id", actor.toString());
                entry.put("Value", request.get("Value"));
                entry.put("Custom", request.get("Info"));
                table.put(actor, entry);
                System.out.println("stored " + Arrays.toString((String[])entry.get("Custom")) + " " + entry.get("Value"));
                request.put("Actor", actor.toString());
                request.put("Offset", 0);
                request.put("Count", 1);
            }
            List<Params> ranked = new ArrayList<>(table.values());
            ranked.sort((a, b) -> Long.compare((Long)b.get("Value"), (Long)a.get("Value")));
            int from = request.get("Rank") != null ? (Integer)request.get("Rank") - 1 : 0;
            for (int i = 0; i < ranked.size(); i++) {
                ranked.get(i).put("Rank", i + 1);
                if (ranked.get(i).get("Id").equals(request.get("Actor")))
                    from = Math.max(0, i + (Integer)request.get("Offset"));
            }
            int to = Math.min(ranked.size(), from + (Integer)request.get("Count"));
            answer.put("Code", op.equals("Submit") ? 101 : 0);
            answer.put("Entries", new Vector<>(ranked.subList(Math.min(from, to), to)));
        }
        answer.put("Result", 0);
        return answer;
    }

    static Params event(int code, Integer actor) {
        Params event = new Params();
        event.put("Code", code);
        event.put("ActorNr", actor);
        return event;
    }
}
