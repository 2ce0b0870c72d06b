/*
 * Relays bytes in both directions between an internal and an external socket. Each socket is read
 * by a SocketReader observable on the RxJava IO scheduler, and every chunk arrives in accept,
 * which queues it for the opposite socket. One polling writer thread per queue writes and flushes
 * the chunks. An end-of-stream chunk shuts down only that thread's output half. When one socket is
 * closed and the queue toward the other is empty, the port is reported to the ConnectionListener
 * and both sockets are closed. The constructor calls initialize, so reading and writing start
 * before it returns.
 */
package net.jalnero.junos.pulse.android.fqdn;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.jalnero.junos.pulse.android.util.Log;

/**
 * Registered as the Consumer of both socket readers, so chunks from either side pass through the
 * same accept method.
 */
public class TcpDataWriter implements io.reactivex.functions.Consumer<SocketReader.DataChunk> {
    Socket externalSocket;
    Socket internalSocket;
    ConnectionListener portReleaser;
    /**
     * Captured once in the constructor so releaseAll can report it to the listener after the
     * internal socket is closed.
     */
    int internalPort;
    BufferedOutputStream externalOutput;
    BufferedOutputStream internalOutput;
    public static String logTag =  "TCPDataWriter"+":FQDN";
    /**
     * Holds chunks read from the internal socket that wait to be written to the external one; IO
     * scheduler threads offer and the external writer thread polls, hence a concurrent queue.
     */
    ConcurrentLinkedQueue<SocketReader.DataChunk> externalQueue;
    /**
     * Holds chunks read from the external socket that wait to be written to the internal one.
     */
    ConcurrentLinkedQueue<SocketReader.DataChunk> internalQueue;
    public TcpDataWriter(ConnectionListener portReleaser, Socket internalSocket,Socket externalSocket) {
        Log.i(logTag, "TCPDataWriter: Creating DataWriter");
        this.internalSocket = internalSocket;
        this.externalSocket = externalSocket;
        internalQueue = new ConcurrentLinkedQueue<>();
        externalQueue = new ConcurrentLinkedQueue<>();
        this.portReleaser = portReleaser;
        internalPort = internalSocket.getPort();
        // Streams, reader subscriptions and both writer threads are all set up here, from inside
        // the constructor.
        initialize();
    }

    /**
     * Flushes after each chunk so the bytes leave the BufferedOutputStream at once; on IOException
     * the chunk is logged and dropped and the writer thread keeps running.
     */
    public void writeExternal(byte[] data, int length) {
        try {
            externalOutput.write(data, 0, length);
            externalOutput.flush();
        } catch(IOException ex){
            Log.e(logTag, "writeDataToExternalSocket: Error in writing Data to Socket "+ ex.getMessage());
        }
    }

    public void writeInternal(byte[] data, int length) {
        try {
            internalOutput.write(data, 0, length);
            internalOutput.flush();
        } catch(IOException ex){
            Log.e(logTag, "writeDataToInternalSocket: Error in writing Data to Socket "+ ex.getMessage());
        }
    }

    /**
     * The isClosed guard makes a repeated call do nothing.
     */
    public void closeInternalSocket() {
        if (internalSocket != null && !internalSocket.isClosed()) {
            try {
                Log.i(logTag, "closeInternalSocket: Closing internal Socket");
                internalSocket.close();
            } catch (IOException ex) {
                Log.e(logTag, "closeInternalSocket: Error while closing internalSocket");
            }
        }
    }

    public void initialize() {
        try {
            // If getOutputStream throws an IOException, the method returns here, so no reader is
            // subscribed and no writer thread starts.
            externalOutput = new BufferedOutputStream(new DataOutputStream(externalSocket.getOutputStream()));
            internalOutput = new BufferedOutputStream(new DataOutputStream(internalSocket.getOutputStream()));

        } catch (IOException ex) {
            Log.e(logTag, "initialize: Error in initializing stream, Cannot continue");
            return;
        } catch(Exception e) {
            Log.e(logTag, "initialize: Error in initalizing ");
            e.printStackTrace();
        }
        // The queues already exist from the constructor, so chunks arriving before the writer
        // threads start are kept until they are polled.
        subscribeToSockets();
        Log.i(logTag, "initialize: Completed");
        // The false flag makes this thread drain internalQueue into the internal socket; the next
        // one drains externalQueue into the external socket.
        startWriterThread(internalQueue, false);
        startWriterThread(externalQueue, true);
    }

    /**
     * Reports the port first, then closes both sockets and clears both queues, dropping any chunks
     * not yet written.
     */
    public void releaseAll() {
        portReleaser.onConnectionClosed(internalPort);
        closeExternalSocket();
        closeInternalSocket();
        externalQueue.clear();
        internalQueue.clear();
    }

    public void subscribeToSockets() {
        // Type 1 marks chunks read from the internal socket and type 2 those from the external
        // one; accept routes on this number.
        io.reactivex.Observable.create(new SocketReader(internalSocket, 1))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(this, readErrorHandler(1));

        io.reactivex.Observable.create(new SocketReader(externalSocket, 2))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(this, readErrorHandler(2));
    }

    // A read error queues the end marker that the reader can no longer emit, so the other side's
    // output is shut down after the data already queued for it.
    private io.reactivex.functions.Consumer<Throwable> readErrorHandler(final int socketType) {
        return new io.reactivex.functions.Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                Log.e(logTag, "subscribeToSockets: Error in reading Socket " + throwable.getMessage());
                // The qualified call reaches the outer accept, because inside this anonymous class
                // accept means the Throwable overload.
                TcpDataWriter.this.accept(new SocketReader.DataChunk(null, -1, socketType));
            }
        };
    }

    @Override
    public void accept(SocketReader.DataChunk dataChunk) {
        // Data read from one socket is queued for writing to the other one
        switch(dataChunk.socketType){
            // A chunk read from the internal socket (type 1) goes to externalQueue and is written
            // to the external socket; any other type is ignored.
            case 1:{
                externalQueue.offer(dataChunk);
            }break;

            case 2:{
                internalQueue.offer(dataChunk);
            }break;
        }
    }

    public void closeExternalSocket() {
        if (externalSocket != null && !externalSocket.isClosed()) {
            try {
                Log.i(logTag, "closeExternalSocket: Closing External Socket");
                externalSocket.close();
            } catch (IOException ex) {
                Log.e(logTag, " closeExternalSocket: Error while closing External socket");
            }
        }
    }

    /**
     * The loop makes at most one pass every 10 ms, handling at most one chunk per pass, and checks
     * on each pass whether its socket or the whole pair can be closed, even when no data arrived.
     */
    public void startWriterThread(ConcurrentLinkedQueue<SocketReader.DataChunk> queue, boolean external) {

        Thread writerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    if (queue.size() > 0) {
                        SocketReader.DataChunk chunk = queue.poll();
                        // A chunk without data and with length -1 marks the end of the stream
                        if(chunk != null && chunk.data == null && chunk.length == -1) {
                            shutdownOutputStream(external);
                        } else if(external && (externalSocket.isClosed() || externalSocket.isOutputShutdown())) {
                            return;
                        } else if(!external && (internalSocket.isClosed() || internalSocket.isOutputShutdown())) {
                            return;
                        } else {
                            if(external)
                                writeExternal(chunk.data, chunk.length);
                            else
                                writeInternal(chunk.data, chunk.length);
                        }
                    }
                    // A socket is closed only after both its halves are shut down, which the close
                    // check in canCloseSockets then sees.
                    if (external && externalSocket.isOutputShutdown() && externalSocket.isInputShutdown()) {
                        Log.i(logTag, "run: externalSocket output Shutdown");
                        closeExternalSocket();
                        Log.i(logTag, "run: Closing External socket");
                    } else if (!external && internalSocket.isOutputShutdown() && internalSocket.isInputShutdown()) {
                        Log.i(logTag, "run: internalSocket output shutdown");
                        closeInternalSocket();
                        Log.i(logTag, "run: Closing Internal socket");
                    }

                    try {
                        if (canCloseSockets()) {
                            releaseAll();
                            return;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    try {
                        // The short sleep keeps the loop from spinning; a new chunk waits up to
                        // about 10 ms before it is written.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        writerThread.start();
    }
    /**
     * Returns true when both sockets are closed, or when one is closed and nothing is left queued
     * for the other, which is then closed here. For example, with the internal socket closed and 3
     * chunks still in externalQueue it returns false until the external writer has written them,
     * so the closed side's last data still reaches the external socket.
     */
    public boolean canCloseSockets() throws IOException {

        if(internalSocket.isClosed() && externalSocket.isClosed()) {
            return true;
        }

        if(internalSocket.isClosed() && externalQueue.isEmpty()) {
            Log.i(logTag, "checkIfSocketsCanbeClosed: External Socket is closed");
            externalSocket.close();
            return true;
        }else if(externalSocket.isClosed() && internalQueue.isEmpty()) {
            internalSocket.close();
            Log.i(logTag, "checkIfSocketsCanbeClosed: Internal Socket is closed");
            return true;
        }
        return false;
    }

    /**
     * Defaults to the internal side; the buffered stream is flushed before shutdownOutput so any
     * buffered bytes go ahead of the FIN, and the other direction stays open.
     */
    public void shutdownOutputStream(boolean shutdownExternal){
        Socket s = internalSocket;
        BufferedOutputStream os = internalOutput;
        if (shutdownExternal) {
            s = externalSocket;
            os = externalOutput;
        }
        try{
            // The guard makes a second end marker for the same side do nothing.
            if(s != null && !s.isClosed() && !s.isOutputShutdown()) {
                os.flush();
                s.shutdownOutput();
                Log.i(logTag, "Shutting Down Socket: Shutting Down Output External : " + shutdownExternal);
            }
        } catch(SocketException se) {
            Log.i(logTag, "shutDownSocketOutputStream: SocketException  "+ se.getMessage());
        } catch(IOException ex) {
            Log.e(logTag, "shutDownSocketOutputStream: IOException "+ex.getMessage());
        }
    }
}
