/*
 * A singleton that runs the same UDP device search on a new background thread and reports through
 * a caller's Handler instead of broadcasts. udpSocketSend stores the Handler and starts the
 * thread. The thread posts BEGINSEND, sends the fixed search packet to the broadcast address on
 * FancyHomeService.PORT, and then posts one ENDSEND message per reply. Each ENDSEND message's obj
 * is a {mac, ip} String array. Replies are collected until five seconds pass without one. Each
 * search has its own local socket, but all searches share the most recently stored Handler.
 */
package com.raltanor.fancyhome.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.common.uitl.Tool;
import com.raltanor.fancyhome.Constant;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class JKSocketManager
{

    private static JKSocketManager socketManager = null;
    private Context                 mContext;
    private Handler                 mHandler;
    public  static final int        HANDLER_MESSAGE_WHAT_BEGINSEND = 1;
    public  static final int        HANDLER_MESSAGE_WHAT_ENDSEND   = 2;
    
    /**
     * The first caller's context is kept; contexts passed on later calls are ignored.
     */
    public static JKSocketManager shareInstance(Context context)
    {
        if(socketManager == null)
        {
            socketManager = new JKSocketManager(context);
        }
        return socketManager;
    }

    private JKSocketManager(Context context)
    {
        mContext = context;
    }

    /**
     * This replaces any earlier handler, and a search already running posts its later messages to
     * the new one, because the field is read for each message.
     */
    public void udpSocketSend(Handler handler)
    {
        mHandler = handler;
        new SearchThread().start();
    }

    private void sendSearchBroadcast()
    {
        mHandler.sendEmptyMessage(HANDLER_MESSAGE_WHAT_BEGINSEND);
        int[] data = new int[] { 0x7E, 0x07, 0x09, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xEF };
        searchBroadcast(data);
    }

    private void searchBroadcast(int[] data)
    {
        DatagramSocket udpSocket = null;
        try
        {
            udpSocket = new DatagramSocket();
            udpSocket.setBroadcast(true);
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            for (int i = 0; i < data.length; i++)
            {
                bs.write(Tool.int2bytearray(data[i]));
            }

            byte[] b = bs.toByteArray();

            InetAddress addr = InetAddress.getByName(Constant.BROADCAST_ADDRESS);

            DatagramPacket sendPacket = new DatagramPacket(b, b.length, addr, FancyHomeService.PORT);

            udpSocket.send(sendPacket);
            boolean condition = true;
            byte[] rb = new byte[1024];
            DatagramPacket pack = new DatagramPacket(rb, rb.length);
            // Five seconds with no reply ends the search: the timeout leaves the loop and the socket is closed.
            udpSocket.setSoTimeout(5000);
            while (condition)
            {

                udpSocket.receive(pack);

                byte[] receiveData = pack.getData();

                if (receiveData != null)
                {
                    // The whole reply is decoded first and then cut to 12 characters, so a
                    // 14-character reply loses its last two characters.
                    String mac = new String(receiveData, 0, pack.getLength(), "utf-8");

                    if (mac != null && mac.length() > 12)
                    {
                        mac = mac.substring(0, 12);
                    }

                    InetAddress ia = pack.getAddress();
                    String ip = ia.getHostAddress();

                    String[] resultData = new String[] { mac, ip };

                    // The message is handled on the Handler's own thread, not on the search
                    // thread.
                    Message msg = new Message();

                    msg.what = HANDLER_MESSAGE_WHAT_ENDSEND;

                    msg.obj = resultData;
                    mHandler.sendMessage(msg);
                }
            }

        }
        catch(Exception e)
        {
            // The five-second receive timeout ends up here, closing the search.
            e.printStackTrace();
        }
        finally
        {
            if (udpSocket != null)
            {
                udpSocket.close();
            }
        }

    }

    final class SearchThread extends Thread
    {

        @Override
        public void run()
        {
            try
            {
                sendSearchBroadcast();
            }
            catch(Exception e)
            {
                // An exception that escapes the search, for example when no handler was set, marks
                // the thread interrupted and run returns.
                Thread.currentThread().interrupt();
            }
        }
    }
}
