// Stand-in for the online leaderboard service, which cannot be had: a small HTTP server on this machine.
/*
 * Start it beside the game (README): it reads the port from OGC-Server-URL in the JAD named by its
 * argument (game.jad by default) and keeps accounts, sessions, saved profiles and leaderboards in
 * memory for as long as it runs, so they outlive the game. Each request posts its arguments one a
 * line to a path named after the operation; each reply is a status line (0, or the service error
 * that GameWorld.codeToText looks up) and then its values one a line. The texts do not name the
 * codes, so these are chosen by their groups: 3000 unknown session, 3102 login refused (unknown
 * name or wrong password), 3202 name already registered, 3302 reminder for an unknown name.
 * Leaderboard pages are plain GETs of /leaderboards/<stat>?first=F&count=C, the address the login
 * reply gives.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public final class OnlineService implements HttpHandler {
    static final int NO_SESSION = 3000;
    static final int LOGIN_REFUSED = 3102;
    static final int NAME_TAKEN = 3202;
    static final int UNKNOWN_NAME = 3302;

    /**
     * name -> {password, email, profile (field number -> value), user id}.
     */
    private final Hashtable accounts = new Hashtable();
    /**
     * session id -> name.
     */
    private final Hashtable sessions = new Hashtable();
    /**
     * stat id -> (name -> Integer best value).
     */
    private final Hashtable boards = new Hashtable();
    private int sessionCount;
    private String base;

    public static void main(String[] args) throws Exception {
        Properties jad = new Properties();
        jad.load(new FileInputStream(args.length > 0 ? args[0] : "game.jad"));
        URI url = new URI(jad.getProperty("OGC-Server-URL").trim());
        OnlineService service = new OnlineService();
        service.base = url.toString();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", url.getPort()), 0);
        server.createContext("/", service);
        server.start();
        System.out.println("online service at " + url);
    }

    public void handle(HttpExchange exchange) {
        try {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] chunk = new byte[512];
            for (int n; (n = in.read(chunk)) > 0;) {
                body.write(chunk, 0, n);
            }
            URI uri = exchange.getRequestURI();
            String op = uri.getPath().substring(1);
            Vector reply = new Vector();
            String status = "" + (op.startsWith("leaderboards/")
                    ? page(op.substring(13), uri.getQuery(), reply)
                    : answer(op, new String(body.toByteArray(), "UTF-8").split("\n", -1), reply));
            System.out.println(op + " -> " + status);
            for (Enumeration e = reply.elements(); e.hasMoreElements();) {
                status += "\n" + e.nextElement();
            }
            byte[] out = status.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, out.length);
            OutputStream os = exchange.getResponseBody();
            os.write(out);
            os.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            exchange.close();
        }
    }

    /**
     * Runs one operation on its arguments a[], adds the reply's values to reply and returns the
     * status.
     */
    private int answer(String op, String[] a, Vector reply) {
        if (op.equals("register")) {
            if (accounts.containsKey(a[0])) {
                return NAME_TAKEN;
            }
            accounts.put(a[0], new Object[]{a[1], a[2], new Hashtable(), new Integer(accounts.size() + 1)});
            return 0;
        }
        if (op.equals("login")) {
            Object[] account = (Object[]) accounts.get(a[0]);
            if (account == null || !account[0].equals(a[1])) {
                return LOGIN_REFUSED;
            }
            String session = "S" + ++sessionCount;
            sessions.put(session, a[0]);
            reply.addElement(session);
            reply.addElement(account[3]);
            reply.addElement(account[1]);
            reply.addElement(base + "leaderboards/");
            addProfile((Hashtable) account[2], reply);
            return 0;
        }
        // The password reminder has no mail to send, so it only checks the name.
        if (op.equals("remind")) {
            return accounts.containsKey(a[0]) ? 0 : UNKNOWN_NAME;
        }
        if (op.equals("boardinfo")) {
            addBoardInfo(a[0], reply);
            return 0;
        }
        String name = (String) sessions.get(a[0]);
        if (name == null) {
            return NO_SESSION;
        }
        Hashtable profile = (Hashtable) ((Object[]) accounts.get(name))[2];
        if (op.equals("logout")) {
            sessions.remove(a[0]);
        } else if (op.equals("stat")) {
            // Each player keeps his best value on the board of the stat.
            Hashtable board = board(a[1]);
            Integer best = (Integer) board.get(name);
            if (best == null || best.intValue() < Integer.parseInt(a[2])) {
                board.put(name, Integer.valueOf(a[2]));
            }
        } else if (op.equals("save")) {
            // Field numbers and values in pairs; they replace the stored ones.
            for (int i = 1; i + 1 < a.length; i += 2) {
                profile.put(a[i], a[i + 1]);
            }
        } else if (op.equals("board")) {
            addBoardInfo(a[1], reply);
        } else if (op.equals("profile")) {
            addProfile(profile, reply);
        }
        return 0;
    }

    private static void addProfile(Hashtable profile, Vector reply) {
        for (Enumeration e = profile.keys(); e.hasMoreElements();) {
            Object field = e.nextElement();
            reply.addElement(field);
            reply.addElement(profile.get(field));
        }
    }

    private void addBoardInfo(String stat, Vector reply) {
        reply.addElement(stat);
        reply.addElement("11");
        reply.addElement("" + board(stat).size());
    }

    private Hashtable board(String stat) {
        Hashtable board = (Hashtable) boards.get(stat);
        if (board == null) {
            boards.put(stat, board = new Hashtable());
        }
        return board;
    }

    /**
     * Rows first to first + count - 1 of the board, best first: rank, value and name of each.
     */
    private int page(String stat, String query, Vector reply) {
        Hashtable board = board(stat);
        int first = Integer.parseInt(query.substring(query.indexOf("first=") + 6, query.indexOf('&')));
        int count = Integer.parseInt(query.substring(query.indexOf("count=") + 6));
        Vector names = new Vector();
        for (Enumeration e = board.keys(); e.hasMoreElements();) {
            Object name = e.nextElement();
            int value = ((Integer) board.get(name)).intValue();
            int at = 0;
            while (at < names.size() && ((Integer) board.get(names.elementAt(at))).intValue() >= value) {
                at++;
            }
            names.insertElementAt(name, at);
        }
        for (int i = first; i < names.size() && i < first + count; i++) {
            reply.addElement("" + (i + 1));
            reply.addElement(board.get(names.elementAt(i)));
            reply.addElement(names.elementAt(i));
        }
        return 0;
    }
}
