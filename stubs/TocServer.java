// Stand-in for AOL's TOC2 server and its info-page web server, which can't be had here.
// It follows shared/toc2.md: FLAP framing, toc2_signon, buddy presence, IMs, profiles, away and privacy.
// Run: java stubs/TocServer.java [accounts file] [toc port] [http port]  (defaults stubs/accounts.txt 9898 9899)

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Imitates a TOC2 server for accounts listed in a text file, on loopback only, with one thread per
 * connection and a separate thread serving profile pages over HTTP, and it keeps only a small part
 * of the real service's command set.
 */
public class TocServer {
    static class Account {
        String name, pass, profile = "";
        List<String> buddies;
        int pdmode = 1;
        boolean away;
        Client online;
    }

    static final Map<String, Account> accounts = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        String file = args.length > 0 ? args[0] : "stubs/accounts.txt";
        int tocPort = args.length > 1 ? Integer.parseInt(args[1]) : 9898;
        int httpPort = args.length > 2 ? Integer.parseInt(args[2]) : 9899;
        for (String line : Files.readAllLines(Paths.get(file))) {
            String[] words = line.trim().split("\\s+");
            if (words.length < 2) continue;
            Account a = new Account();
            a.name = words[0];
            a.pass = words[1];
            a.buddies = new ArrayList<>(Arrays.asList(words).subList(2, words.length));
            accounts.put(normalize(a.name), a);
        }
        ServerSocket web = new ServerSocket(httpPort, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (true) {
                try (Socket s = web.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                    String line = request.readLine();
                    for (String header = line; header != null && !header.isEmpty(); header = request.readLine()) {
                    }
                    s.getOutputStream().write(infoPage(line == null ? "" : line.replaceFirst("^\\S+ \\S*/info\\?sn=([^& ]*).*", "$1")));
                } catch (IOException e) {
                    System.out.println("web: " + e);
                }
            }
        }).start();
        ServerSocket server = new ServerSocket(tocPort, 50, InetAddress.getLoopbackAddress());
        System.out.println("TOC2 stand-in on port " + tocPort + ", info pages on port " + httpPort);
        while (true) {
            Socket s = server.accept();
            new Thread(new Client(s)).start();
        }
    }

    /** The info page of an account: its name, its profile, then the Legend section. */
    static byte[] infoPage(String user) {
        Account a;
        synchronized (accounts) {
            a = accounts.get(normalize(user));
        }
        String page = a == null ? "<HTML><BODY>No such user<HR>\nLegend</BODY></HTML>"
                : "<HTML><BODY>Username : <B>" + a.name + "</B><BR>\n<HR>\n" + a.profile
                + "\n<HR>\n<I>Legend:</I> online, away</BODY></HTML>";
        byte[] body = page.getBytes(StandardCharsets.UTF_8);
        byte[] head = ("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
        byte[] all = Arrays.copyOf(head, head.length + body.length);
        System.arraycopy(body, 0, all, head.length, body.length);
        return all;
    }

    static String normalize(String name) {
        return name.toLowerCase().replace(" ", "");
    }

    static String roast(String pass) {
        StringBuilder sb = new StringBuilder("0x");
        byte[] bytes = pass.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) sb.append(String.format("%02x", (bytes[i] ^ "Tic/Toc".charAt(i % 7)) & 0xff));
        return sb.toString();
    }

    static int code(String name, String pass) {
        int s = name.isEmpty() ? 0 : name.charAt(0) - 96;
        int p = pass.isEmpty() ? 0 : pass.charAt(0) - 96;
        int a = s * 7696 + 738816;
        return p * a - a + s * 746512 + 71665152;
    }

    static String update(Account a) {
        // Warning level and idle time are always sent as 0 in this stub, while the real TOC2
        // server reported each user's actual warning level and idle minutes.
        return a.online == null ? "UPDATE_BUDDY2:" + a.name + ":F:0:0:0: O:0"
                : "UPDATE_BUDDY2:" + a.name + ":T:0:" + a.online.since + ":0:" + (a.away ? " OU" : " O") + ":0";
    }

    static boolean lists(Account w, Account a) {
        return w.buddies.stream().anyMatch(b -> normalize(b).equals(normalize(a.name)));
    }

    /** Tells every online user who lists a where a now stands. */
    static void tellWatchers(Account a) {
        for (Account w : accounts.values())
            if (w.online != null && w != a && lists(w, a))
                w.online.send(update(a));
    }

    static boolean letsThrough(Account to, Account from) {
        switch (to.pdmode) {
            case 2: case 3: return false;
            case 5: return lists(to, from);
            default: return true;
        }
    }

    /** Splits a command into words; a quoted word loses its quotes and backslashes. */
    static List<String> words(String command) {
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < command.length()) {
            if (command.charAt(i) == ' ') { i++; continue; }
            StringBuilder w = new StringBuilder();
            if (command.charAt(i) == '"') {
                for (i++; i < command.length() && command.charAt(i) != '"'; i++) {
                    if (command.charAt(i) == '\\' && i + 1 < command.length()) i++;
                    w.append(command.charAt(i));
                }
                i++;
            } else {
                while (i < command.length() && command.charAt(i) != ' ') w.append(command.charAt(i++));
            }
            out.add(w.toString());
        }
        return out;
    }

    static class Client implements Runnable {
        final Socket socket;
        DataInputStream in;
        DataOutputStream out;
        int seq;
        long since = System.currentTimeMillis() / 1000;
        Account account;

        Client(Socket socket) {
            this.socket = socket;
        }

        synchronized void frame(int type, byte[] data) {
            try {
                out.writeByte('*');
                out.writeByte(type);
                out.writeShort(seq++);
                out.writeShort(data.length);
                out.write(data);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void send(String message) {
            frame(2, message.getBytes(StandardCharsets.UTF_8));
        }

        String read() throws IOException {
            if (in.readByte() != '*') throw new IOException("bad frame");
            in.readUnsignedByte();
            in.readUnsignedShort();
            byte[] data = new byte[in.readUnsignedShort()];
            in.readFully(data);
            int end = data.length;
            while (end > 0 && data[end - 1] == 0) end--;
            return new String(data, 0, end, StandardCharsets.UTF_8);
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        public void run() {
            try {
                in = new DataInputStream(socket.getInputStream());
                out = new DataOutputStream(socket.getOutputStream());
                byte[] hello = new byte[10];
                in.readFully(hello);
                if (!new String(hello, StandardCharsets.US_ASCII).equals("FLAPON\r\n\r\n")) return;
                frame(1, new byte[] {0, 0, 0, 1});
                read();
                List<String> signon = words(read());
                synchronized (accounts) {
                    Account a = signon.size() > 8 ? accounts.get(normalize(signon.get(3))) : null;
                    if (a == null || !signon.get(0).equals("toc2_signon") || !signon.get(4).equals(roast(a.pass))
                            || !signon.get(8).equals(String.valueOf(code(signon.get(3), a.pass)))) {
                        send("ERROR:980");
                        return;
                    }
                    account = a;
                    StringBuilder config = new StringBuilder("CONFIG2:m:" + a.pdmode + "\ng:Buddies\n");
                    for (String b : a.buddies) config.append("b:").append(b).append('\n');
                    send("SIGN_ON:TOC2.0");
                    send("NICK:" + a.name);
                    send(config.append("done:\n").toString());
                }
                while (true) handle(words(read()));
            } catch (IOException e) {
                // the connection closed: the user signs off
            } finally {
                synchronized (accounts) {
                    if (account != null && account.online == this) {
                        account.online = null;
                        account.away = false;
                        tellWatchers(account);
                    }
                }
                close();
            }
        }

        void handle(List<String> w) {
            if (w.isEmpty()) return;
            synchronized (accounts) {
                String arg = w.size() > 1 ? w.get(1) : "";
                Account to = accounts.get(normalize(arg));
                switch (w.get(0)) {
                    case "toc_init_done":
                        if (account.online != null && account.online != this) account.online.close();
                        account.online = this;
                        for (String b : account.buddies) {
                            Account buddy = accounts.get(normalize(b));
                            if (buddy != null && buddy.online != null) send(update(buddy));
                        }
                        tellWatchers(account);
                        break;
                    case "toc2_send_im":
                        if (to != null && to.online != null && w.size() > 2 && letsThrough(to, account))
                            to.online.send("IM_IN2:" + account.name + ":F:F:" + w.get(2));
                        else send("ERROR:901:" + arg);
                        break;
                    case "toc_get_info":
                        send(to != null ? "GOTO_URL:TIC:info?sn=" + normalize(to.name) : "ERROR:901:" + arg);
                        break;
                    case "toc_set_info":
                        account.profile = arg;
                        break;
                    case "toc_set_away":
                        account.away = w.size() > 1;
                        if (account.online == this) tellWatchers(account);
                        break;
                    case "toc2_set_pdmode":
                        account.pdmode = Integer.parseInt(arg);
                        break;
                    // Real TOC commands that this stub does not handle, such as toc_add_buddy,
                    // toc_remove_buddy, toc_evil and the chat commands, all fall through to here
                    // and get ERROR:911 instead of being carried out.
                    default:
                        send("ERROR:911");
                }
            }
        }
    }
}
