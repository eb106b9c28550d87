/*
 * Runs a UDP device search each time an intent is handled. It broadcasts a fixed search packet and
 * listens on the same socket. Each reply is re-broadcast as an "online_devices" intent scoped to
 * this app, carrying a MAC-like string and the sender's IP. Receiving stops when five seconds pass
 * with no reply: the timeout exception is caught and the finally block closes the socket.
 * IntentService handles intents one at a time on a worker thread, so searches run one after
 * another.
 */
package com.raltanor.fancyhome.service;

import android.app.IntentService;
import android.content.Intent;

import com.common.uitl.Tool;
import com.raltanor.fancyhome.Constant;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class FancyHomeService extends IntentService
{

    public static final String LOCALHOST = "192.168.2.3";
    public static final int PORT = 5000;

    /**
     * Loop flag for the receive loop: it is cleared before sending and set again once the send
     * succeeds.
     */
    boolean condition = true;

    DatagramSocket udpSocket = null;

    public FancyHomeService()
    {
        super("IntentServiceSub");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId)
    {

        super.onStart(intent, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        sendSearchBroadcast();
    }

    public void sendSearchBroadcast()
    {

        // A fixed nine-value search command; each int goes through Tool.int2bytearray before it is
        // sent.
        int[] data = new int[] { 0x7E, 0x07, 0x09, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xEF };
        searchBroadcast(data);
    }

    public void searchBroadcast(int[] data)
    {
        condition = false;

        try
        {
            // A socket left open by an earlier search is closed before a new one is opened.
            if (udpSocket != null)
            {
                udpSocket.close();
                udpSocket = null;
            }
            udpSocket = new DatagramSocket();
            // Broadcast must be enabled, or sending to the broadcast address fails.
            udpSocket.setBroadcast(true);

            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            for (int i = 0; i < data.length; i++)
            {
                bs.write(Tool.int2bytearray(data[i]));
            }

            byte[] b = bs.toByteArray();

            InetAddress addr = InetAddress.getByName(Constant.BROADCAST_ADDRESS);

            DatagramPacket sendPacket = new DatagramPacket(b, b.length, addr, PORT);

            udpSocket.send(sendPacket);
            condition = true;
            byte[] rb = new byte[1024];
            DatagramPacket pack = new DatagramPacket(rb, rb.length);
            // Five seconds with no reply ends the search: the timeout leaves the loop and the socket is closed.
            udpSocket.setSoTimeout(5000);
            while (condition)
            {

                if (udpSocket == null)
                {
                    return;
                }

                udpSocket.receive(pack);

                byte[] receiveData = pack.getData();

                if (data != null)
                {
                    // Takes at most the first 12 bytes of the reply as the MAC: a 20-byte reply
                    // yields 12 bytes, and a 5-byte reply yields all 5.
                    String mac = new String(receiveData, 0, Math.min(12, pack.getLength()), "utf-8");
                    InetAddress ia = pack.getAddress();
                    String ip = ia.getHostAddress();

                    String[] resultData = new String[] { mac, ip };
                    Intent intent = new Intent();
                    intent.putExtra("data", resultData);
                    intent.setAction("android.led.fancyhome.action.online_devices");
                    // Limiting the intent to this package keeps delivery to this app's receivers,
                    // such as FancyHomeReceiver.
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                }

            }

        }
        catch(Exception e)
        {
            // The receive timeout lands here as well, which is the normal way a search ends.
            e.printStackTrace();
        }
        finally
        {
            if (udpSocket != null)
            {
                udpSocket.close();
                udpSocket = null;
            }
        }

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

}
