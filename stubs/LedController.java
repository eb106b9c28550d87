/*
 * LED controller stand-in: plays the real Wi-Fi LED controller hardware for runs on this machine.
 * No dependencies. Start: java stubs/LedController.java MAC1 MAC2 ...  (12 hex chars each)
 *
 * Controller n (from 0) listens on UDP 127.0.0.(n+2):5000. A search frame sent to 127.0.0.1:5000
 * UDP (where the app's broadcast setting, -Dfancyhome.broadcast=127.0.0.1, points) is answered by
 * every controller that is not offline, from its own address, with its MAC (12 ASCII chars), as a
 * real broadcast reaches them all. TCP on 127.0.0.1:5000 is the first controller in access-point
 * mode. Every frame is decoded with the command table of com.ixtavia.wifi.net.WifiConenction,
 * applied to that controller's state and printed as one line.
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs one listener thread per controller socket, one for the shared search socket, and one per
 * accepted TCP connection, and every TCP connection is served by the first controller. Each path
 * reads frames with readFrame, which uses the length byte only for SSID and password frames and
 * otherwise always reads five parameter bytes, so a fixed frame is nine bytes whatever its length
 * byte says. The frames then go to handle, which is synchronized per controller, so a search
 * reaching every controller and frames sent straight to one controller do not change that
 * controller's state at the same time. handle answers searches, and apply turns every other frame
 * into a field update and the printed line.
 */
public class LedController {
    static final int PORT = 5000;
    // Command codes: the same table as WifiConenction.
    static final int RGB = 0x01, RGB_MODE = 0x02, SPEED = 0x03, POWER = 0x04, BRIGHTNESS = 0x05,
            DIM = 0x06, DIM_MODE = 0x07, CT = 0x08, SEARCH = 0x09, CT_MODE = 0x0A, MUSIC = 0x0B,
            TIMER_ON = 0x0C, TIMER_OFF = 0x0D, TIMER_ON_SWITCH = 0x0E, TIMER_OFF_SWITCH = 0x0F,
            OFFLINE = 0x10, SSID_START = 0x11, SSID = 0x12, PASSWORD_START = 0x13, PASSWORD = 0x14;

    final String mac, ip;
    final DatagramSocket socket;
    boolean power, music, timerOnEnabled, timerOffEnabled, offline;
    int r, g, b, mode, speed, brightness, dim, dimMode, warm, cool, ctMode, onHour, onMinute, onMode, offHour, offMinute;
    String ssid, password;

    LedController(String mac, String ip) throws IOException {
        this.mac = mac;
        this.ip = ip;
        socket = new DatagramSocket(new InetSocketAddress(ip, PORT));
    }

    public static void main(String[] args) throws Exception {
        if (!String.join(" ", args).matches("[0-9A-Fa-f]{12}( [0-9A-Fa-f]{12})*")) {
            System.out.println("usage: java stubs/LedController.java MAC1 MAC2 ...  (12 hex chars each)");
            System.exit(1);
        }
        final List<LedController> all = new ArrayList<LedController>();
        for (String mac : args) {
            all.add(new LedController(mac, "127.0.0." + (all.size() + 2)));
        }
        final DatagramSocket search = new DatagramSocket(new InetSocketAddress("127.0.0.1", PORT));
        final ServerSocket tcp = new ServerSocket(PORT, 5, InetAddress.getByName("127.0.0.1"));
        System.out.println("LED controller stand-in: search on UDP 127.0.0.1:" + PORT + ", access point (TCP 127.0.0.1:"
                + PORT + ") is " + all.get(0).mac);
        for (final LedController c : all) {
            System.out.println("  " + c.mac + " on UDP " + c.ip + ":" + PORT);
            start(new Runnable() {
                public void run() {
                    c.listen();
                }
            });
        }
        start(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        DatagramPacket p = receive(search);
                        byte[] f = readFrame(new DataInputStream(new ByteArrayInputStream(p.getData(), 0, p.getLength())));
                        if (f == null || f[0] != SEARCH) {
                            System.out.println("127.0.0.1: not a search frame, ignored");
                            continue;
                        }
                        for (LedController c : all) {
                            c.handle(f, c.ip, p.getSocketAddress(), null);
                        }
                    } catch (Exception e) {
                        System.out.println("127.0.0.1: bad frame: " + e);
                    }
                }
            }
        });
        while (true) {
            final Socket s = tcp.accept();
            start(new Runnable() {
                public void run() {
                    all.get(0).serveTcp(s);
                }
            });
        }
    }

    static void start(Runnable r) {
        new Thread(r).start();
    }

    static DatagramPacket receive(DatagramSocket s) throws IOException {
        DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
        s.receive(p);
        return p;
    }

    /** One frame: 7E, length, command, parameters, EF. Gives command then parameters; null at end. */
    static byte[] readFrame(DataInputStream in) throws IOException {
        int start;
        while ((start = in.read()) != 0x7E) {
            if (start < 0) {
                return null;
            }
        }
        int length = in.readUnsignedByte(), command = in.readUnsignedByte();
        byte[] f = new byte[1 + (command == SSID || command == PASSWORD ? length - 3 : 5)];
        f[0] = (byte) command;
        in.readFully(f, 1, f.length - 1);
        if (in.readUnsignedByte() != 0xEF) {
            throw new IOException("frame does not end in EF");
        }
        return f;
    }

    void listen() {
        while (true) {
            try {
                DatagramPacket p = receive(socket);
                handle(readFrame(new DataInputStream(new ByteArrayInputStream(p.getData(), 0, p.getLength()))), ip,
                        p.getSocketAddress(), null);
            } catch (Exception e) {
                System.out.println(mac + " " + ip + ": bad frame: " + e);
            }
        }
    }

    void serveTcp(Socket s) {
        String where = "127.0.0.1/TCP";
        System.out.println(mac + " " + where + ": connected from " + s.getRemoteSocketAddress());
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            byte[] f;
            while ((f = readFrame(in)) != null) {
                handle(f, where, null, s.getOutputStream());
            }
        } catch (IOException e) {
            System.out.println(mac + " " + where + ": " + e.getMessage());
        }
        System.out.println(mac + " " + where + ": disconnected");
        try {
            s.close();
        } catch (IOException e) {
        }
    }

    /** Applies one frame, prints it, and answers a search (UDP to replyTo, or on the TCP stream). */
    synchronized void handle(byte[] f, String where, SocketAddress replyTo, OutputStream tcpOut) throws IOException {
        if (f == null) {
            return;
        }
        if (f[0] == SEARCH) {
            if (offline) {
                System.out.println(mac + " " + where + ": search not answered (offline)");
                return;
            }
            byte[] reply = mac.getBytes(StandardCharsets.US_ASCII);
            if (tcpOut != null) {
                tcpOut.write(reply);
            } else {
                socket.send(new DatagramPacket(reply, reply.length, replyTo));
            }
            System.out.println(mac + " " + where + ": search answered to " + replyTo);
            return;
        }
        System.out.println(mac + " " + where + ": " + apply(f));
    }

    String apply(byte[] f) {
        int a = f.length > 1 ? f[1] & 0xFF : 0, b2 = f.length > 2 ? f[2] & 0xFF : 0, c = f.length > 3 ? f[3] & 0xFF : 0;
        switch (f[0]) {
        case POWER:
            power = a == 1;
            return "power " + (power ? "on" : "off");
        case RGB:
            r = a; g = b2; b = c;
            return "colour r=" + r + " g=" + g + " b=" + b;
        case RGB_MODE:
            mode = a;
            return "colour mode " + mode;
        case SPEED:
            speed = a;
            return "speed " + speed;
        case BRIGHTNESS:
            brightness = a;
            return "brightness " + brightness;
        case DIM:
            dim = a;
            return "dimming level " + dim;
        case DIM_MODE:
            dimMode = a;
            return "dimming mode " + dimMode;
        case CT:
            warm = a; cool = b2;
            return "colour temperature warm=" + warm + " cool=" + cool;
        case CT_MODE:
            ctMode = a;
            return "colour temperature mode " + ctMode;
        case MUSIC:
            music = a == 1;
            return "music " + (music ? "on" : "off");
        case TIMER_ON:
            onHour = a; onMinute = b2; onMode = c; timerOnEnabled = true;
            return String.format("on-timer %02d:%02d mode %d, enabled", onHour, onMinute, onMode);
        case TIMER_OFF:
            offHour = a; offMinute = b2; timerOffEnabled = true;
            return String.format("off-timer %02d:%02d, enabled", offHour, offMinute);
        case TIMER_ON_SWITCH:
            timerOnEnabled = a == 1;
            return "on-timer " + (timerOnEnabled ? "enabled" : "disabled");
        case TIMER_OFF_SWITCH:
            timerOffEnabled = a == 1;
            return "off-timer " + (timerOffEnabled ? "enabled" : "disabled");
        case OFFLINE:
            offline = true;
            return "offline (no longer answers searches)";
        case SSID_START:
            return "router SSID follows";
        case SSID:
            ssid = new String(f, 1, f.length - 1, StandardCharsets.UTF_8);
            return "router SSID \"" + ssid + "\"";
        case PASSWORD_START:
            return "router password follows";
        case PASSWORD:
            password = new String(f, 1, f.length - 1, StandardCharsets.UTF_8);
            return "router password \"" + password + "\"";
        default:
            return String.format("unknown command 0x%02X", f[0] & 0xFF);
        }
    }
}
