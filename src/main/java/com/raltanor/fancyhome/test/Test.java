/*
 * JUnit checks that need a real device and network. One opens Wi-Fi through WifiAdmin, adds a
 * network, starts a scan and logs the scan results. The other sends a single nine-value command
 * over UDP to a fixed host and fails if anything goes wrong.
 */
package com.raltanor.fancyhome.test;

import android.util.Log;

import com.common.uitl.Tool;
import com.raltanor.fancyhome.SubApp;
import com.raltanor.fancyhome.utils.WifiAdmin;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import junit.framework.TestCase;

public class Test extends TestCase
{

    public void testWifiAdmin() throws Exception
    {

        WifiAdmin wifiAdmin = new WifiAdmin(SubApp.getApp());

        wifiAdmin.openWifi();

        // 添加一个WIFI
        wifiAdmin.addNetwork(wifiAdmin.CreateWifiInfo("TP-LINK_DDEA", "YOUR_WIFI_PASSWORD", 3));

        wifiAdmin.startScan();

        Log.d("test", wifiAdmin.lookUpScan().toString());
    }

    public void testUDPBroadcast() throws Exception
    {

        int[] data = new int[] { 0x7E, 0x04, 0x04, 0x01, 0xFF, 0xFF, 0xFF, 0x00, 0xEF };
        DatagramSocket udpSocket = null;
        try
        {
            if (udpSocket == null)
            {
                udpSocket = new DatagramSocket();
            }
            InetAddress addr = InetAddress.getByName("192.168.0.100");
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            for (int i = 0; i < data.length; i++)
            {
                bs.write(Tool.int2bytearray(data[i]));
            }

            byte[] b = bs.toByteArray();

            // Port 5000 matches FancyHomeService.PORT, the port the search broadcasts use.
            DatagramPacket p = new DatagramPacket(b, b.length, addr, 5000);

            udpSocket.send(p);
            System.out.println("=========");
        }
        catch(Exception e)
        {
            System.out.println("---------------");
            e.printStackTrace();
            // The exception is printed and then rethrown, so the test is reported as failed.
            throw e;
        }
        finally
        {
            udpSocket.close();
        }
    }

}
