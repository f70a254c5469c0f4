package com.dorsara.ethere_broadcaster;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/** A local TCP server on 127.0.0.1 that takes the stream: reads and counts, or (reading=false) stalls. */
public class TcpSink implements AutoCloseable {
    public final AtomicLong received = new AtomicLong();
    public final List<Socket> peers = new CopyOnWriteArrayList<>();
    private final ServerSocket mServer;

    public TcpSink(boolean reading) throws IOException {
        this(reading, 0);
    }

    /** Listens on the given port (0: any free one). */
    public TcpSink(boolean reading, int port) throws IOException {
        mServer = new ServerSocket();
        // a small window makes a stalled reader push back on the sender soon
        mServer.setReceiveBufferSize(4096);
        mServer.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket s = mServer.accept();
                    peers.add(s);
                    if (reading) {
                        new Thread(() -> drain(s)).start();
                    }
                }
            } catch (IOException ignored) {
                // closed
            }
        });
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return mServer.getLocalPort();
    }

    /** Drops every peer, keeps listening. */
    public void dropPeers() throws IOException {
        for (Socket s : peers) {
            s.close();
        }
        peers.clear();
    }

    private void drain(Socket s) {
        byte[] buf = new byte[8192];
        try (InputStream in = s.getInputStream()) {
            int n;
            while ((n = in.read(buf)) > 0) {
                received.addAndGet(n);
            }
        } catch (IOException ignored) {
            // peer gone
        }
    }

    @Override
    public void close() throws IOException {
        mServer.close();
        dropPeers();
    }
}
