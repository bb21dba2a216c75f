/*
 * Sends Wi-Fi credentials to a device over a plain TCP socket and briefly waits for its reply.
 * sendConfig connects on the calling thread and queues a reader task on a single-thread executor.
 * It then writes one semicolon-terminated message carrying the SSID, the key and BasicService's IP
 * and port. The reader treats its first non-empty read as the device's answer, closes the socket
 * and calls onSuccess. After five empty or failed reads it gives up with a "No reply" failure
 * instead.
 */
package com.obvifen.sdk.wifi;

import com.obvifen.service.ws.BasicService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WifiProvisioner {

    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private String response;

    public interface ProvisionCallback {
        void onSuccess(String response);
        void onFailure(Throwable e);
    }

    public void sendConfig(String deviceIp, int port, String ssid, String wifiKey, ProvisionCallback callback) {
        try {
            // Connects synchronously on the caller's thread, and a connect failure reaches
            // onFailure through the outer catch.
            final Socket socket = new Socket(deviceIp, port);
            // A read waits at most 3 s for the reply; a timeout counts as an error.
            socket.setSoTimeout(3000);

            final OutputStream os = socket.getOutputStream();

            final InputStream is = socket.getInputStream();

            // Wait for the device's reply; empty reads and errors count as attempts
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    int attempts = 0;
                    int count = 0;
                    // A single read of at most 12 bytes becomes the reply, so a longer answer is
                    // cut to that first read.
                    byte[] buffer = new byte[12];
                    while (attempts < 5) {
                        try {
                            // End of stream (-1) also counts as an empty read. After five empty
                            // reads or errors the socket is closed and the callback told.
                            if ((count = is.read(buffer)) <= 0) {
                                attempts++;
                                Thread.sleep(200L);
                                continue;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (callback != null) {
                                // Each failed read, including a 3 s timeout, calls onFailure here.
                                // One send can therefore report several failures before the final
                                // "No reply".
                                callback.onFailure(e);
                            }
                            attempts++;
                            continue;
                        }
                        try {
                            // If any shutdown or close step throws, onSuccess is skipped and the
                            // loop still exits.
                            response = new String(buffer, 0, count);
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
                    if (attempts >= 5) {
                        try {
                            socket.close();
                        } catch (Throwable ignored) {
                        }
                        if (callback != null) {
                            callback.onFailure(new IOException("No reply"));
                        }
                    }
                }
            });

            // Write the SSID and WIFI_Key values to the OutputStream

            String com="SSID:"+ URLDecoder.decode(ssid,"UTF-8")+","+"KEY:"+wifiKey+","+ "IP:"+ BasicService.IP+","+"PORT:"+BasicService.PORT+";";

            PrintWriter out = new PrintWriter(os, true);

            out.write(com);

            // PrintWriter's autoflush applies only to println, printf and format, so write needs
            // this flush. The writer stays open so the reader can still receive the reply.
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailure(e);
            }
        }
    }
}
