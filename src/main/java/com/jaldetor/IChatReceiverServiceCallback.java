/*
 * Defines a Binder IPC callback through which one side reports chat send, view, confirm and error
 * events to a registered receiver. A sender calls an interface method on a Proxy, which writes the
 * interface token and the arguments into a Parcel and makes a blocking transact call. On the
 * receiving side, Stub.onTransact checks the token, reads the arguments back in the same order,
 * and calls the matching abstract method that a Stub subclass implements. asInterface picks
 * between direct in-process calls and the Proxy, and Default gives a no-op callback with no binder
 * behind it.
 */
package com.jaldetor;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The method set here is the contract shared by Stub, Proxy and Default. Adding or changing a
 * method means updating all three, plus a transaction code that both ends agree on.
 */
public interface IChatReceiverServiceCallback extends IInterface {
    /**
     * Written as the interface token by every Proxy call and checked by Stub.onTransact.
     */
    String DESCRIPTOR = "com.jaldetor.IChatReceiverServiceCallback";

    public void update(final int deviceChatId, final int serverChatId) throws RemoteException;

    public void updateViewImage(final int deviceChatId, final int serverChatId, final String thumbnailFileName) throws RemoteException;

    public void updateViewMovie(final int deviceChatId, final int serverChatId, final String thumbnailFileName) throws RemoteException;

    /**
     * In this family of calls the chat ids travel as Strings. The update and view calls above pass
     * the same ids as ints.
     */
    public void needConfirmMsg(final String errCode, final String sendUserId, final String deviceChatId, final String serverChatId, final String message) throws RemoteException;

    public void needConfirmMsgForSendImage(final String errCode, final String deviceChatId, final String serverChatId, final int albumId) throws RemoteException;

    public void needConfirmMsgForSendMovie(final String errCode, final String deviceChatId, final String serverChatId, final int movieId) throws RemoteException;

    public void needConfirmMsgForViewImage(final String errCode, final String deviceChatId, final String serverChatId) throws RemoteException;

    public void needConfirmMsgForViewMovie(final String errCode, final String deviceChatId, final String serverChatId) throws RemoteException;

    public void sendError() throws RemoteException;

    public void sendImageError(final boolean isServerSuccess, final boolean isFileExists) throws RemoteException;

    public void sendMovieError(final boolean isServerSuccess, final boolean isFileExists, final boolean isFileSizeOver) throws RemoteException;

    public void viewChatImageError(final boolean isServerSuccess) throws RemoteException;

    public void viewChatMovieError(final boolean isServerSuccess) throws RemoteException;

    public void unsend(final int deviceChatId) throws RemoteException;

    public void deleteView(final int deviceChatId) throws RemoteException;

    public void showReviewAlert(final String reviewAlertId) throws RemoteException;

    public void sendRandomChat() throws RemoteException;

    public void sendBulkChat() throws RemoteException;

    public void startSendingMovie() throws RemoteException;

    /**
     * A receiver subclasses Stub and implements the callback methods, then hands the instance out
     * as an IBinder. Incoming transactions reach those methods only through onTransact.
     */
    public abstract static class Stub extends Binder implements IChatReceiverServiceCallback {
        /**
         * These codes run from 1 to 19 and are the wire contract: Proxy sends them and onTransact
         * switches on them, so renumbering one side alone would call the wrong method. All of them
         * fall between IBinder.FIRST_CALL_TRANSACTION and LAST_CALL_TRANSACTION, so every call
         * gets the interface token check.
         */
        static final int TRANSACTION_deleteView = 15;
        static final int TRANSACTION_needConfirmMsg = 4;
        static final int TRANSACTION_needConfirmMsgForSendImage = 5;
        static final int TRANSACTION_needConfirmMsgForSendMovie = 6;
        static final int TRANSACTION_needConfirmMsgForViewImage = 7;
        static final int TRANSACTION_needConfirmMsgForViewMovie = 8;
        static final int TRANSACTION_sendBulkChat = 18;
        static final int TRANSACTION_sendError = 9;
        static final int TRANSACTION_sendImageError = 10;
        static final int TRANSACTION_sendMovieError = 11;
        static final int TRANSACTION_sendRandomChat = 17;
        static final int TRANSACTION_showReviewAlert = 16;
        static final int TRANSACTION_startSendingMovie = 19;
        static final int TRANSACTION_unsend = 14;
        static final int TRANSACTION_update = 1;
        static final int TRANSACTION_updateViewImage = 2;
        static final int TRANSACTION_updateViewMovie = 3;
        static final int TRANSACTION_viewChatImageError = 12;
        static final int TRANSACTION_viewChatMovieError = 13;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface on it returns
            // this object within the same process. That is what lets asInterface skip the Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder that lives in this process and was registered as this
         * interface is returned as-is, so calls are plain Java calls with no Parcel. Any other
         * binder is wrapped in a new Proxy that marshals each call.
         */
        public static IChatReceiverServiceCallback asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            final IInterface queryLocalInterface = binder.queryLocalInterface(DESCRIPTOR);
            // The instanceof check stops an object registered under the same descriptor but of
            // another type from being cast here. Such an object falls through to a Proxy instead.
            if (queryLocalInterface != null && queryLocalInterface instanceof IChatReceiverServiceCallback) {
                return (IChatReceiverServiceCallback)queryLocalInterface;
            }
            return new Proxy(binder);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case reads the Parcel in exactly the order the matching Proxy method wrote it, then
         * writes a no-exception header. Returning true tells Binder that the code was handled.
         */
        public boolean onTransact(final int code, final Parcel parcel, final Parcel reply, final int flags) throws RemoteException {
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                // enforceInterface reads the token that the Proxy wrote first and throws
                // SecurityException on a mismatch. It also moves the read position past the token,
                // so the reads below start at the first argument.
                parcel.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                default: {
                    // Codes not listed here go to Binder.onTransact, which handles the framework's
                    // own codes and returns false for anything else.
                    return super.onTransact(code, parcel, reply, flags);
                }
                // INTERFACE_TRANSACTION lies outside the call range, so no token was checked. The
                // reply carries the descriptor so the other side can learn which interface this
                // binder implements.
                case IBinder.INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_startSendingMovie: {
                    this.startSendingMovie();
                    // Marks the reply as successful, so the Proxy's readException returns normally
                    // instead of throwing.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendBulkChat: {
                    this.sendBulkChat();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendRandomChat: {
                    this.sendRandomChat();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_showReviewAlert: {
                    this.showReviewAlert(parcel.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_deleteView: {
                    this.deleteView(parcel.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unsend: {
                    this.unsend(parcel.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_viewChatMovieError: {
                    // Booleans travel as ints: any nonzero value decodes to true, and the Proxy
                    // writes only 0 or 1.
                    this.viewChatMovieError(parcel.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_viewChatImageError: {
                    this.viewChatImageError(parcel.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendMovieError: {
                    // Java evaluates arguments left to right, so the three readInt calls take
                    // isServerSuccess, isFileExists and isFileSizeOver in the order
                    // sendMovieError's Proxy wrote them.
                    this.sendMovieError(parcel.readInt() != 0, parcel.readInt() != 0, parcel.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendImageError: {
                    this.sendImageError(parcel.readInt() != 0, parcel.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendError: {
                    this.sendError();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_needConfirmMsgForViewMovie: {
                    this.needConfirmMsgForViewMovie(parcel.readString(), parcel.readString(), parcel.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_needConfirmMsgForViewImage: {
                    this.needConfirmMsgForViewImage(parcel.readString(), parcel.readString(), parcel.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_needConfirmMsgForSendMovie: {
                    // Three Strings and then an int: errCode, deviceChatId, serverChatId, then
                    // movieId. This matches the Proxy's write order.
                    this.needConfirmMsgForSendMovie(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_needConfirmMsgForSendImage: {
                    this.needConfirmMsgForSendImage(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_needConfirmMsg: {
                    // Five Strings read in order: errCode, sendUserId, deviceChatId, serverChatId,
                    // message. Swapping any two writes on the Proxy side would silently swap these
                    // values.
                    this.needConfirmMsg(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_updateViewMovie: {
                    // Two ints and then a String: deviceChatId, serverChatId, thumbnailFileName.
                    this.updateViewMovie(parcel.readInt(), parcel.readInt(), parcel.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_updateViewImage: {
                    this.updateViewImage(parcel.readInt(), parcel.readInt(), parcel.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_update: {
                    this.update(parcel.readInt(), parcel.readInt());
                    reply.writeNoException();
                    return true;
                }
            }
        }

        private static class Proxy implements IChatReceiverServiceCallback {
            private IBinder mRemote;

            Proxy(final IBinder mRemote) {
                this.mRemote = mRemote;
            }

            public IBinder asBinder() {
                // Returns the remote binder rather than this Proxy, so passing the result on hands
                // over the real receiver.
                return this.mRemote;
            }

            @Override
            public void deleteView(final int deviceChatId) throws RemoteException {
                // Both Parcels come from the platform's pool and are returned in the finally
                // block, even when transact or readException throws.
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceChatId);
                    // Flags 0 makes the call synchronous: the caller's thread waits until the
                    // receiver's deleteView returns and a reply arrives.
                    this.mRemote.transact(TRANSACTION_deleteView, data, reply, 0);
                    // Rethrows any exception the receiving side recorded in the reply. After a
                    // successful call it just consumes the no-exception header.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Gives the same descriptor string the Stub answers with for INTERFACE_TRANSACTION.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void needConfirmMsg(final String errCode, final String sendUserId, final String deviceChatId, final String serverChatId, final String message) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The write order here must match the read order in onTransact's
                    // TRANSACTION_needConfirmMsg case. Parcels carry no field names.
                    data.writeString(errCode);
                    data.writeString(sendUserId);
                    data.writeString(deviceChatId);
                    data.writeString(serverChatId);
                    data.writeString(message);
                    this.mRemote.transact(TRANSACTION_needConfirmMsg, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void needConfirmMsgForSendImage(final String errCode, final String deviceChatId, final String serverChatId, final int albumId) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(errCode);
                    data.writeString(deviceChatId);
                    data.writeString(serverChatId);
                    // albumId goes last, after the three Strings, as the int that the Stub's
                    // fourth read expects.
                    data.writeInt(albumId);
                    this.mRemote.transact(TRANSACTION_needConfirmMsgForSendImage, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void needConfirmMsgForSendMovie(final String errCode, final String deviceChatId, final String serverChatId, final int movieId) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(errCode);
                    data.writeString(deviceChatId);
                    data.writeString(serverChatId);
                    data.writeInt(movieId);
                    this.mRemote.transact(TRANSACTION_needConfirmMsgForSendMovie, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void needConfirmMsgForViewImage(final String errCode, final String deviceChatId, final String serverChatId) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(errCode);
                    data.writeString(deviceChatId);
                    data.writeString(serverChatId);
                    this.mRemote.transact(TRANSACTION_needConfirmMsgForViewImage, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void needConfirmMsgForViewMovie(final String errCode, final String deviceChatId, final String serverChatId) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(errCode);
                    data.writeString(deviceChatId);
                    data.writeString(serverChatId);
                    this.mRemote.transact(TRANSACTION_needConfirmMsgForViewMovie, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void sendBulkChat() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // No arguments: the Parcel carries only the interface token that onTransact
                    // checks.
                    this.mRemote.transact(TRANSACTION_sendBulkChat, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void sendError() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_sendError, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void sendImageError(final boolean isServerSuccess, final boolean isFileExists) throws RemoteException {
                // Starts at 1 and is cleared only when isFileExists is false, so the written value
                // is 1 exactly when isFileExists is true.
                int n = 1;
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Encodes isServerSuccess as 1 or 0. For example, sendImageError(false, true)
                    // writes 0 and then 1, and the Stub decodes them back to false and true.
                    int n2;
                    if (isServerSuccess) {
                        n2 = 1;
                    } else {
                        n2 = 0;
                    }
                    data.writeInt(n2);
                    if (!isFileExists) {
                        n = 0;
                    }
                    data.writeInt(n);
                    this.mRemote.transact(TRANSACTION_sendImageError, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void sendMovieError(final boolean isServerSuccess, final boolean isFileExists, final boolean isFileSizeOver) throws RemoteException {
                // Same encoding as the other flags: only isFileSizeOver controls this variable, which
                // starts at 1 and drops to 0 when isFileSizeOver is false.
                int n = 1;
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    int n2;
                    if (isServerSuccess) {
                        n2 = 1;
                    } else {
                        n2 = 0;
                    }
                    data.writeInt(n2);
                    // Encodes isFileExists as the second flag. For example, sendMovieError(true,
                    // false, true) writes 1, 0, 1, which onTransact turns back into true, false,
                    // true.
                    int n3;
                    if (isFileExists) {
                        n3 = 1;
                    } else {
                        n3 = 0;
                    }
                    data.writeInt(n3);
                    if (!isFileSizeOver) {
                        n = 0;
                    }
                    data.writeInt(n);
                    this.mRemote.transact(TRANSACTION_sendMovieError, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void sendRandomChat() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_sendRandomChat, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void showReviewAlert(final String reviewAlertId) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // reviewAlertId is written as a String and read back with readString, so a
                    // null value also arrives as null.
                    data.writeString(reviewAlertId);
                    this.mRemote.transact(TRANSACTION_showReviewAlert, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void startSendingMovie() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_startSendingMovie, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unsend(final int deviceChatId) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // deviceChatId is the only argument, read back by a single readInt in the
                    // TRANSACTION_unsend case.
                    data.writeInt(deviceChatId);
                    this.mRemote.transact(TRANSACTION_unsend, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void update(final int deviceChatId, final int serverChatId) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // deviceChatId is written before serverChatId. The Stub passes its two readInt
                    // results in that order, so swapping these writes would swap the ids.
                    data.writeInt(deviceChatId);
                    data.writeInt(serverChatId);
                    this.mRemote.transact(TRANSACTION_update, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void updateViewImage(final int deviceChatId, final int serverChatId, final String thumbnailFileName) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceChatId);
                    data.writeInt(serverChatId);
                    // The thumbnail name follows the two ids, matching the String read last in the
                    // TRANSACTION_updateViewImage case.
                    data.writeString(thumbnailFileName);
                    this.mRemote.transact(TRANSACTION_updateViewImage, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void updateViewMovie(final int deviceChatId, final int serverChatId, final String thumbnailFileName) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceChatId);
                    data.writeInt(serverChatId);
                    data.writeString(thumbnailFileName);
                    this.mRemote.transact(TRANSACTION_updateViewMovie, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void viewChatImageError(final boolean isServerSuccess) throws RemoteException {
                // Encodes false as 0, raised to 1 below only when isServerSuccess is true.
                final int n = 0;
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    int n2 = n;
                    if (isServerSuccess) {
                        n2 = 1;
                    }
                    data.writeInt(n2);
                    this.mRemote.transact(TRANSACTION_viewChatImageError, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void viewChatMovieError(final boolean isServerSuccess) throws RemoteException {
                // Same 0-or-1 encoding as viewChatImageError: 0 is written unless isServerSuccess
                // is true.
                final int n = 0;
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    int n2 = n;
                    if (isServerSuccess) {
                        n2 = 1;
                    }
                    data.writeInt(n2);
                    // Carries one int flag under its own code. The image and movie variants differ
                    // only in the transaction code they send.
                    this.mRemote.transact(TRANSACTION_viewChatMovieError, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Every callback method does nothing and returns normally. This lets code hold a non-null
     * callback that ignores events without any binder involved.
     */
    public static class Default implements IChatReceiverServiceCallback {
        @Override
        public void deleteView(final int deviceChatId) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            // No binder stands behind this object, so asBinder yields null and the object cannot
            // be sent across processes.
            return null;
        }

        @Override
        public void needConfirmMsg(final String errCode, final String sendUserId, final String deviceChatId, final String serverChatId, final String message) throws RemoteException {
        }

        @Override
        public void needConfirmMsgForSendImage(final String errCode, final String deviceChatId, final String serverChatId, final int albumId) throws RemoteException {
        }

        @Override
        public void needConfirmMsgForSendMovie(final String errCode, final String deviceChatId, final String serverChatId, final int movieId) throws RemoteException {
        }

        @Override
        public void needConfirmMsgForViewImage(final String errCode, final String deviceChatId, final String serverChatId) throws RemoteException {
        }

        @Override
        public void needConfirmMsgForViewMovie(final String errCode, final String deviceChatId, final String serverChatId) throws RemoteException {
        }

        @Override
        public void sendBulkChat() throws RemoteException {
        }

        @Override
        public void sendError() throws RemoteException {
        }

        @Override
        public void sendImageError(final boolean isServerSuccess, final boolean isFileExists) throws RemoteException {
        }

        @Override
        public void sendMovieError(final boolean isServerSuccess, final boolean isFileExists, final boolean isFileSizeOver) throws RemoteException {
        }

        @Override
        public void sendRandomChat() throws RemoteException {
        }

        @Override
        public void showReviewAlert(final String reviewAlertId) throws RemoteException {
        }

        @Override
        public void startSendingMovie() throws RemoteException {
        }

        @Override
        public void unsend(final int deviceChatId) throws RemoteException {
        }

        @Override
        public void update(final int deviceChatId, final int serverChatId) throws RemoteException {
        }

        @Override
        public void updateViewImage(final int deviceChatId, final int serverChatId, final String thumbnailFileName) throws RemoteException {
        }

        @Override
        public void updateViewMovie(final int deviceChatId, final int serverChatId, final String thumbnailFileName) throws RemoteException {
        }

        @Override
        public void viewChatImageError(final boolean isServerSuccess) throws RemoteException {
        }

        @Override
        public void viewChatMovieError(final boolean isServerSuccess) throws RemoteException {
        }
    }
}
