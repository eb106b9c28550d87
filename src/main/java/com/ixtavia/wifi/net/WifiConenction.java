package com.ixtavia.wifi.net;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.common.uitl.Tool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The link to the LED controller: TCP to the Wi-Fi gateway (the controller's own access point)
 * or UDP to the given IPs, port 5000.
 * <p>
 * A frame is 0x7E, length, command, parameters, 0xEF. Length is 3 plus the number of parameter
 * bytes in use (the search frame, 7E 07 09 FF FF FF FF FF EF, keeps its own 07). Fixed frames
 * carry 5 parameter bytes, unused ones 0xFF (9 bytes in all); SSID and password frames carry
 * their UTF-8 bytes instead (length 3 + byte count). The command table below is the only one;
 * stubs/LedController.java mirrors it.
 */
public class WifiConenction {
    public static final int PORT = 5000;

    /** r, g, b */
    public static final int CMD_RGB = 0x01;
    /** colour mode */
    public static final int CMD_RGB_MODE = 0x02;
    /** speed */
    public static final int CMD_SPEED = 0x03;
    /** 1 on, 0 off; the 5th parameter is 00: 7E 04 04 01 FF FF FF 00 EF */
    public static final int CMD_POWER = 0x04;
    /** brightness */
    public static final int CMD_BRIGHTNESS = 0x05;
    /** dimming level */
    public static final int CMD_DIM = 0x06;
    /** dimming mode */
    public static final int CMD_DIM_MODE = 0x07;
    /** warm, cool */
    public static final int CMD_CT = 0x08;
    /** no parameters: 7E 07 09 FF FF FF FF FF EF; each controller answers with its 12-char MAC */
    public static final int CMD_SEARCH = 0x09;
    /** colour temperature mode */
    public static final int CMD_CT_MODE = 0x0A;
    /** 1 on, 0 off */
    public static final int CMD_MUSIC = 0x0B;
    /** hour, minute, mode (sets and enables the on-timer) */
    public static final int CMD_TIMER_ON = 0x0C;
    /** hour, minute (sets and enables the off-timer) */
    public static final int CMD_TIMER_OFF = 0x0D;
    /** 1 enables, 0 disables the on-timer */
    public static final int CMD_TIMER_ON_SWITCH = 0x0E;
    /** 1 enables, 0 disables the off-timer */
    public static final int CMD_TIMER_OFF_SWITCH = 0x0F;
    /** no parameters: the controller goes offline and stops answering searches */
    public static final int CMD_OFFLINE = 0x10;
    /** no parameters: the router SSID follows */
    public static final int CMD_SSID_START = 0x11;
    /** the router SSID, UTF-8 bytes */
    public static final int CMD_SSID = 0x12;
    /** no parameters: the router password follows */
    public static final int CMD_PASSWORD_START = 0x13;
    /** the router password, UTF-8 bytes */
    public static final int CMD_PASSWORD = 0x14;

    private Context mContext;
    private boolean isUDP;
    private ArrayList<String> ips;
    private Socket socket;
    private OutputStream out;
    private DatagramSocket udpSocket;
    /** Sends the frames asked for on the main thread, which Android keeps from the network, in order. */
    private static final Executor SENDER = Executors.newSingleThreadExecutor();

    public WifiConenction(Context context, boolean isUDP, ArrayList<String> ips) {
        mContext = context;
        this.isUDP = isUDP;
        this.ips = ips;
    }

    /** Opens the link; blocks, so it runs off the main thread. */
    public boolean connect() {
        closeSocket();
        try {
            if (isUDP) {
                udpSocket = new DatagramSocket();
                return true;
            }
            WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // The gateway int holds the address in little-endian byte order; 0 means none.
            int gateway = wifiManager.getDhcpInfo().gateway;
            if (gateway == 0) {
                return false;
            }
            InetAddress addr = InetAddress.getByAddress(new byte[] { (byte) gateway, (byte) (gateway >> 8),
                    (byte) (gateway >> 16), (byte) (gateway >> 24) });
            socket = new Socket();
            socket.connect(new InetSocketAddress(addr, PORT), 5000);
            out = socket.getOutputStream();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            closeSocket();
            return false;
        }
    }

    public boolean isOnLine() {
        return isUDP ? udpSocket != null && !udpSocket.isClosed() : socket != null && socket.isConnected() && !socket.isClosed();
    }

    public void closeSocket() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (udpSocket != null) {
            udpSocket.close();
        }
        socket = null;
        out = null;
        udpSocket = null;
    }

    public void open() throws IOException {
        write(new int[] { 0x7E, 0x04, CMD_POWER, 0x01, 0xFF, 0xFF, 0xFF, 0x00, 0xEF });
    }

    public void close() throws IOException {
        write(new int[] { 0x7E, 0x04, CMD_POWER, 0x00, 0xFF, 0xFF, 0xFF, 0x00, 0xEF });
    }

    public void setRgb(int r, int g, int b) throws IOException {
        send(CMD_RGB, r, g, b);
    }

    public void setRgbMode(int model) throws IOException {
        send(CMD_RGB_MODE, model);
    }

    public void setSpeed(int speed) throws IOException {
        send(CMD_SPEED, speed);
    }

    public void setBrightness(int brightness) throws IOException {
        send(CMD_BRIGHTNESS, brightness);
    }

    public void setDim(int dim) throws IOException {
        send(CMD_DIM, dim);
    }

    public void setDimModel(int model) throws IOException {
        send(CMD_DIM_MODE, model);
    }

    public void setColorWarm(int warm, int cool) throws IOException {
        send(CMD_CT, warm, cool);
    }

    public void setColorWarmModel(int model) throws IOException {
        send(CMD_CT_MODE, model);
    }

    public void sendOffline() throws IOException {
        send(CMD_OFFLINE);
    }

    // The music and timer sends are called outside any try, so they log their failure.
    public void isMusic(boolean isMusic) {
        sendQuietly(CMD_MUSIC, isMusic ? 1 : 0);
    }

    public void timerOn(int hour, int minute, int model) {
        sendQuietly(CMD_TIMER_ON, hour, minute, model);
    }

    public void timerOff(int hour, int minute) {
        sendQuietly(CMD_TIMER_OFF, hour, minute);
    }

    public void turnOnOffTimerOn(int onOrOff) {
        sendQuietly(CMD_TIMER_ON_SWITCH, onOrOff);
    }

    public void turnOnOrOffTimerOff(int onOrOff) {
        sendQuietly(CMD_TIMER_OFF_SWITCH, onOrOff);
    }

    public void sendRouteSSID() throws IOException {
        send(CMD_SSID_START);
    }

    public void sendSSID(String ssid) throws IOException {
        sendText(CMD_SSID, ssid);
    }

    public void sendRoutePassword() throws IOException {
        send(CMD_PASSWORD_START);
    }

    public void sendPassword(String password) throws IOException {
        sendText(CMD_PASSWORD, password);
    }

    public void sendRouteCommand(String ssid, String password) throws IOException {
        sendRouteSSID();
        sendSSID(ssid);
        sendRoutePassword();
        sendPassword(password);
    }

    private void sendQuietly(int command, int... params) {
        try {
            send(command, params);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void send(int command, int... params) throws IOException {
        int[] data = new int[] { 0x7E, 3 + params.length, command, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xEF };
        System.arraycopy(params, 0, data, 3, params.length);
        write(data);
    }

    private void sendText(int command, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        int[] data = new int[bytes.length + 4];
        data[0] = 0x7E;
        data[1] = 3 + bytes.length;
        data[2] = command;
        for (int i = 0; i < bytes.length; i++) {
            data[3 + i] = bytes[i];
        }
        data[data.length - 1] = 0xEF;
        write(data);
    }

    private void write(int[] data) throws IOException {
        if (!isOnLine()) {
            throw new IOException("not connected");
        }
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        for (int i = 0; i < data.length; i++) {
            bs.write(Tool.int2bytearray(data[i]));
        }
        final byte[] b = bs.toByteArray();
        final DatagramSocket udp = udpSocket;
        final OutputStream tcp = out;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Already off the main thread (the connect, router and offline tasks): their caller
            // hears of a failure.
            write(b, udp, tcp);
            return;
        }
        SENDER.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    write(b, udp, tcp);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void write(byte[] b, DatagramSocket udp, OutputStream tcp) throws IOException {
        if (isUDP) {
            for (String ip : ips) {
                udp.send(new DatagramPacket(b, b.length, InetAddress.getByName(ip), PORT));
            }
        } else {
            tcp.write(b);
            tcp.flush();
        }
    }
}
