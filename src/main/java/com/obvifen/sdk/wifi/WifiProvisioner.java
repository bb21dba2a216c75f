package com.obvifen.sdk.wifi;

import com.obvifen.service.ws.BasicService;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends Wi-Fi credentials and the service address to a device over TCP, then reads the device's
 * short reply on a background thread.
 */
public class WifiProvisioner {

    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private String response;

    public interface ProvisionCallback {
        void onSuccess(String response);
        void onFailure(Throwable e);
    }

    public void sendConfig(String deviceIp, int port, String ssid, String wifiKey, ProvisionCallback callback) {
        try {
            final Socket socket = new Socket(deviceIp, port);

            final OutputStream os = socket.getOutputStream();

            final InputStream is = socket.getInputStream();

            // Wait for the device's reply; empty reads and errors count as attempts
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    int attempts = 0;
                    // Only one successful read is kept, so a reply is at most 12 bytes.
                    byte[] buffer = new byte[12];
                    while (attempts < 5) {
                        try {
                            // End of stream (-1) also counts as an empty read. After five empty
                            // reads the task ends without calling the callback.
                            if (is.read(buffer) <= 0) {
                                attempts++;
                                Thread.sleep(200L);
                                continue;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onFailure(e);
                            }
                            attempts++;
                            continue;
                        }
                        try {
                            response = new String(buffer);
                            socket.shutdownInput();
                            socket.shutdownOutput();
                            socket.close();
                            if (callback != null) {
                                callback.onSuccess(response);
                            }
                        } catch (Throwable ignored) {
                        }
                        break;
                    }
                }
            });

            // Write the SSID and WIFI_Key values to the OutputStream

            String com="SSID:"+ URLDecoder.decode(ssid,"UTF-8")+","+"KEY:"+wifiKey+","+ "IP:"+ BasicService.IP+","+"PORT:"+BasicService.PORT+";";

            PrintWriter out = new PrintWriter(os, true);

            out.write(com);

            // PrintWriter autoflush acts only on println, so this flush is what sends the bytes.
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailure(e);
            }
        }
    }
}
