package net.jalnero.junos.pulse.android.fqdn;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.annotations.NonNull;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;

import net.jalnero.junos.pulse.android.util.Log;

/*
* This class observes the given Socket; when data is received on the socket it
* emits it to the subscribed Observer
*/
public class SocketHandler implements ObservableOnSubscribe<SocketHandler.TCPData> {

	public static String TAG = "SocketHandler";
	public static int BUFFER_SIZE = 8192;
	private Socket mReadSocket;
	/**
	 * Stays null if the stream could not be created; subscribe then fails on the first read and
	 * reports the error to the observer.
	 */
	DataInputStream in;
	/**
	 * 1 marks an internal socket; any other value is logged as external.
	 */
	int messageType;

	public SocketHandler(Socket socket,int messageType){
		mReadSocket = socket;
		this.messageType = messageType;

		// 1 = internal socket
		if(messageType == 1) {
			Log.i(TAG, "InternalSocketHandler: Created  " + mReadSocket.isConnected());
		}
		else {
			Log.i(TAG, "ExternalSocketHandler: Created  " + mReadSocket.isConnected());
		}

		try {
			in = new DataInputStream(mReadSocket.getInputStream());
		} catch (IOException e) {
			Log.e(TAG, "SocketHandler: Error while creating data input stream");
		}

	}

    /**
     * Creates TCPData object and send it to upstream Observer.
     * In case of receiving -1 in response to read from Socket, sends TCPData object
     * with length -1 to upstream Observer and complete.
     */
    @Override
    public void subscribe(@NonNull ObservableEmitter<TCPData> observableEmitter) throws Exception {

		Log.i(TAG, "subscribe: Thread Id : "+Thread.currentThread().getId());

		byte[] data = new byte[BUFFER_SIZE];
        int len;
        try {
            // read returns -1 at most as its lowest value, so this condition always holds; the
            // loop ends only on -1 or an exception.
            while ((len = in.read(data)) >= -1) {
                if (len > 0) {
                    observableEmitter.onNext(new TCPData(data, len, messageType));
                    // A fresh buffer after each emit, because the emitted TCPData keeps a
                    // reference to the array and the next read would overwrite it.
                    data = new byte[BUFFER_SIZE];
                } else if (len == -1) {
                    break;
                }
            }
        } catch(SocketException sEx){
            // A SocketException is an IOException, so it must be caught first; it is treated as a
            // normal close and sends no onError.
            Log.e(TAG, "subscribe: SocketException : Socket closed");
        }catch (IOException ioEx) {
            Log.e(TAG, "subscribeActual: IOException: Socket Closed");
            observableEmitter.onError(ioEx);
        } catch (Exception ex){
            Log.e(TAG, "subscribeActual: Exception : Socket Closed");
			observableEmitter.onError(ex);
        } finally {
            Log.i(TAG, "subscribe: closing Socket");
            // Observers always receive the length -1 end marker, even after onError, so they can
            // detect the end without relying on completion.
            observableEmitter.onNext(new TCPData(null, -1, messageType));
            observableEmitter.onComplete();

			if(mReadSocket!=null && !mReadSocket.isClosed() && !mReadSocket.isInputShutdown())
			{
				try{
					// Only input is shut down, so the socket can still be written and closing it
					// is left to its owner.
					mReadSocket.shutdownInput();
				} catch(IOException e){
					Log.e(TAG, "subscribe: Socket is already Closed "+e.getMessage());
				}
			}
        }
    }

    /**
     * Container to send received Data from Socket to upstream Observer.
     */
	public static class TCPData {
		public int length;
		public byte[] data;
		int message_type;

		public TCPData(byte[] data, int len , int messageType) {
			this.length = len;
			this.data = data;
			this.message_type = messageType;
		}

	}
}
