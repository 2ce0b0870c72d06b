/*
 * Reads a socket on the subscribing thread and emits what it reads as DataChunk items to an RxJava
 * emitter. The socketType given to the constructor is copied into every chunk; the constructor
 * logs 1 as internal and any other value as external. When the stream ends or a read fails, one
 * last chunk with null data and length -1 is emitted, the emitter completes and the socket's input
 * side is shut down.
 */
package net.jalnero.junos.pulse.android.fqdn;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;

import net.jalnero.junos.pulse.android.util.Log;

public class SocketReader implements ObservableOnSubscribe<SocketReader.DataChunk> {

    public static String logTag = "SocketHandler";
    /**
     * Size of each read buffer; a new array is allocated after every emitted chunk, so no two
     * chunks share storage.
     */
    public static int BUFFER_SIZE = 8192;
    private Socket socket;
    DataInputStream input;
    int socketType;

    public SocketReader(Socket sock, int socketType) {
        this.socket = sock;
        this.socketType = socketType;
        if (socketType == 1) {
            Log.i(logTag, "InternalSocketHandler: Created  " + sock.isConnected() );
        } else {
            Log.i(logTag, "ExternalSocketHandler: Created  " + sock.isConnected() );
        }
        try {
            // If the stream cannot be opened, input stays null; the first read in subscribe then
            // throws, and the general Exception handler reports it through onError.
            input = new DataInputStream(sock.getInputStream());
        } catch (IOException e) {
            Log.e(logTag, "SocketHandler: Error while creating data input stream");
        }
    }

    @Override
    public void subscribe(ObservableEmitter<DataChunk> subscriber) {
        Log.i(logTag, "subscribe: Thread Id : " + Thread.currentThread().getId());
        int bytesRead;
        byte[] buffer = new byte[BUFFER_SIZE];

        try {
            // The loop is left only by the return at end of stream or by an exception, and a read
            // of zero bytes emits nothing.
            while ((bytesRead = input.read(buffer)) >= -1) {
                if (bytesRead == -1) {
                    return;
                } else if (bytesRead > 0) {
                    // The chunk carries the whole buffer plus its valid byte count, e.g. a
                    // 300-byte read gives length 300 in an 8192-byte array.
                    subscriber.onNext(new DataChunk(buffer, bytesRead, socketType));
                    buffer = new byte[BUFFER_SIZE];
                }
            }
        } catch (SocketException e) {
            // A SocketException is only logged, so the stream ends without onError.
            Log.e(logTag, "subscribe: SocketException : Socket closed");
        } catch (IOException e) {
            Log.e(logTag, "subscribeActual: IOException: Socket Closed");
            subscriber.onError(e);
        } catch (Exception e) {
            Log.e(logTag, "subscribeActual: Exception : Socket Closed");
            subscriber.onError(e);
        } finally {
            Log.i(logTag, "subscribe: closing Socket");
            // This end marker is emitted on every exit path, including after onError.
            subscriber.onNext(new DataChunk(null, -1, socketType));
            subscriber.onComplete();
            // Only the input side is shut down, so the output side is left to whoever writes to
            // this socket.
            if (socket != null && !socket.isClosed() && !socket.isInputShutdown()) {
                try {
                    socket.shutdownInput();
                } catch (IOException e) {
                    Log.e(logTag, "subscribe: Socket is already Closed " + e.getMessage());
                }
            }
            return;
        }
    }

    /**
     * Holds the bytes from one read. data can be longer than length, and null data with length -1
     * marks the end of the stream.
     */
    public static class DataChunk {
        public byte[] data;
        public int length;
        int socketType;

        public DataChunk(byte[] data, int length, int socketType) {
            this.length = length;
            this.data = data;
            this.socketType = socketType;
        }
    }
}
