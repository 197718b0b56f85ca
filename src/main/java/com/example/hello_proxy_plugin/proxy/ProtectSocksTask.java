/*
 * Runs a Unix-domain socket server in the app's cache directory and publishes its path in the
 * SOCKET_PROTECT_PATH environment variable. Each client sends a socket file descriptor number, and
 * the task passes it to VpnService.protect so that socket's traffic bypasses the VPN. run blocks
 * on its own thread until interrupted. stopTask, called from another thread, interrupts that
 * thread and shuts the listening socket so the blocked accept returns.
 */
package com.example.hello_proxy_plugin.proxy;

import android.annotation.SuppressLint;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.VpnService;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ProtectSocksTask implements Runnable {

    /**
     * Supplies the cache directory for the socket file and the protect call.
     */
    public final VpnService vpnService;

    public LocalSocket localSocket;

    /**
     * Wraps the file descriptor of localSocket after it is bound; stopTask closes both.
     */
    public LocalServerSocket serverSocket;

    /**
     * Set at the start of run, so it is null if stopTask is called before run begins.
     */
    public Thread acceptThread;

    public ProtectSocksTask(VpnService vpnService) {
        this.vpnService = vpnService;
    }

    @SuppressLint("SdCardPath")
    @Override
    public void run() {
        acceptThread = Thread.currentThread();
        localSocket = new LocalSocket();
        try {
            File socketFile = new File(vpnService.getCacheDir(), "hellocn.sock");
            String socketPath = socketFile.getAbsolutePath();
            // A socket file left by an earlier run would make bind fail.
            socketFile.delete();
            localSocket.bind(new LocalSocketAddress(socketPath, LocalSocketAddress.Namespace.FILESYSTEM));
            // The last argument true overwrites any value already set in this process.
            Os.setenv("SOCKET_PROTECT_PATH",socketPath,true);
            Log.d("ProtectSocksTask", "run: SOCKET_PROTECT_PATH:"+socketPath);
            // The server socket takes over the descriptor that is already bound, so clients
            // connect to socketPath.
            serverSocket = new LocalServerSocket(localSocket.getFileDescriptor());
            // A single 4-byte buffer serves both the request and the reply. It uses ByteBuffer's
            // default big-endian order, so fd 37 arrives as the bytes 00 00 00 25.
            ByteBuffer buffer = ByteBuffer.allocate(Integer.BYTES);
            while (!Thread.currentThread().isInterrupted()) {
                // A failed request ends only its own connection, which is closed either way.
                try (LocalSocket client = serverSocket.accept()) {
                    buffer.clear();
                    // each request carries a 4-byte fd to protect; reply 0 on success, 1 on a malformed request
                    if (client.getInputStream().read(buffer.array()) == Integer.BYTES) {
                        // read fills the backing array without moving the buffer's position, so
                        // getInt reads bytes 0 to 3.
                        int fd = buffer.getInt();
                        // A failed protect still gets reply 0: the reply only says whether the
                        // request was well formed.
                        if (!this.vpnService.protect(fd)) {
                            Log.d("ProtectSocksTask", "run: protect fd(" + fd + ") fail");
                        }
                        buffer.clear();
                        buffer.putInt(0);
                    } else {
                        buffer.clear();
                        buffer.putInt(1);
                    }
                    // write sends the whole backing array, so the reply is always 4 bytes.
                    client.getOutputStream().write(buffer.array());
                } catch (IOException e) {
                    Log.d("ProtectSocksTask", "run: request error: ", e);
                }
            }
        } catch (Exception e) {
            // A failure during setup, such as bind or setenv, ends run with no server listening.
            Log.d("ProtectSocksTask", "run: error: ", e);
        }
    }

    public void stopTask() {
        try {
            // Interrupted first, so that the accept loop ends once the shutdown wakes accept.
            if (acceptThread != null) {
                acceptThread.interrupt();
            }
            if (serverSocket != null) {
                Os.shutdown(serverSocket.getFileDescriptor(), OsConstants.SHUT_RDWR);
                serverSocket.close();
            }
        } catch (Exception e) {
            Log.d("ProtectSocksTask", "stopTask: error: ", e);
        }
        // localSocket is closed even if the block above failed, and any error from closing it is
        // ignored.
        if (localSocket != null){
            try {
                localSocket.close();
            } catch (IOException ignore) {
            }
        }
    }

}
