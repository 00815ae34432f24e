/*
 * Declares the binder calls clients make on the chat receiver service: sending text, images,
 * movies and operator images, fetching images, movies and messages, authenticating, managing an
 * unsent list and registering a callback. Stub.asInterface turns a bound IBinder into either the
 * service object itself or a Proxy. The Proxy flattens each call into a Parcel headed by the
 * interface token, and Stub.onTransact checks that token, reads the values back in the same order
 * and invokes the implementation. Every call is two-way: the caller waits for the reply Parcel,
 * and Proxy rethrows any exception recorded in it.
 */
package com.jaldetor;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract of ChatReceiverService for the chat screen. The class name is also the action
 * the service is bound with. The Stub and Proxy below must agree on the descriptor, the
 * transaction codes and the argument order.
 */
public interface IChatReceiverService extends IInterface {
    /**
     * Written as the first item of every call Parcel and checked by enforceInterface on receipt;
     * it is also the key under which the Stub registers itself for local lookup, so a mismatch on
     * either side makes the calls fail.
     */
    String DESCRIPTOR = "com.jaldetor.IChatReceiverService";

    /**
     * Booleans such as force cross the binder as the ints 1 and 0, and the string arguments may be
     * null.
     */
    public void send(final String sendUserID, final String msg, final boolean force, final int deviceChatId, final int serverChatId, final int ope, final int mode) throws RemoteException;

    /**
     * imgUri may be null; it travels behind a presence flag, and the Uri argument of sendMovie is
     * handled the same way.
     */
    public void sendImage(final String sendUserID, final Uri imgUri, final String thumbnailFilePath, final boolean force, final int deviceChatId, final int serverChatId, final int albumID, final boolean isUploadMode, final int mode) throws RemoteException;

    public void getImage(final String sendUserId, final boolean force, final int deviceChatId, final int serverChatId) throws RemoteException;

    public void sendMovie(final String sendUserID, final Uri imgUri, final String thumbnailFilePath, final boolean force, final int deviceChatId, final int serverChatId, final int movieID, final boolean isUploadMode, final int mode) throws RemoteException;

    public void getMovie(final String sendUserId, final boolean force, final int deviceChatId, final int serverChatId) throws RemoteException;

    public void sendOperatorImage(final String sendUserID, final int albumID, final int movieID, final int mode) throws RemoteException;

    public void auth(final String userId) throws RemoteException;

    public void getmsg(final String userId, final String ID, final String Q) throws RemoteException;

    public void checkunsend(final String userId) throws RemoteException;

    public void deleteSend() throws RemoteException;

    public void addUnSendList(final int deviceID) throws RemoteException;

    public void removeUnSendList(final int deviceID) throws RemoteException;

    public void clearUnSendList() throws RemoteException;

    /**
     * The callback crosses the binder as a live binder object rather than as copied data, so the
     * service can call back into the client's process.
     */
    public void registerCallback(final IChatReceiverServiceCallback cb) throws RemoteException;

    public void unregisterCallback(final IChatReceiverServiceCallback cb) throws RemoteException;

    /**
     * Receiving side. The service implements the methods, and onTransact unpacks each incoming
     * Parcel into a direct call.
     */
    public abstract static class Stub extends Binder implements IChatReceiverService {
        /**
         * Codes are numbered upward from FIRST_CALL_TRANSACTION in declaration order, and the code
         * alone tells onTransact which method a Parcel is for, so both ends must use the same
         * numbering; inserting an entry shifts every code after it.
         */
        static final int TRANSACTION_send = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_sendImage = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getImage = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_sendMovie = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getMovie = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_sendOperatorImage = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_auth = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_getmsg = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_checkunsend = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_deleteSend = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_addUnSendList = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_removeUnSendList = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_clearUnSendList = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 13;
        /**
         * The highest code is FIRST_CALL_TRANSACTION + 14; any higher code up to
         * LAST_CALL_TRANSACTION still passes the token check and then falls through to Binder's
         * default handling.
         */
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 14;

        /**
         * attachInterface records this object under DESCRIPTOR, which is what queryLocalInterface
         * finds when the binder is used inside the same process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder yields null. In the same process the service's own object is returned,
         * so calls run directly on the caller's thread; any other binder is wrapped in a Proxy.
         */
        public static IChatReceiverService asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            // queryLocalInterface returns non-null only for a binder whose object attached this
            // descriptor in this process; a binder from another process yields null and goes to
            // the Proxy branch.
            final IInterface queryLocalInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface != null && queryLocalInterface instanceof IChatReceiverService) {
                return (IChatReceiverService)queryLocalInterface;
            }
            // A new Proxy is created on each call, so two results for the same remote binder are
            // different objects.
            return new Proxy(binder);
        }

        /**
         * The Stub is itself the Binder, so it can be handed out wherever an IBinder is needed.
         */
        public IBinder asBinder() {
            return this;
        }

        /**
         * Dispatches one incoming transaction. Each case reads the arguments in exactly the order
         * the matching Proxy method wrote them, calls the implementation, then writes the empty
         * exception header that Proxy's readException consumes. Returning true tells the binder
         * the code was handled.
         */
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            // Only application call codes carry the interface token; framework codes such as
            // INTERFACE_TRANSACTION arrive without one, so they skip the check.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                // Codes not listed below go to Binder's own handling, which answers framework
                // requests and reports unknown codes as not handled.
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
                // Answers the framework's request for the interface name with DESCRIPTOR.
                case IBinder.INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_send: {
                    // Java evaluates arguments left to right, so the reads happen in the written
                    // order. Example: send("u1", "hi", true, 5, 0, 2, 1) arrives as the strings
                    // "u1" and "hi" followed by the ints 1, 5, 0, 2, 1; the first int becomes
                    // force = true and the rest fill deviceChatId, serverChatId, ope and mode.
                    this.send(data.readString(), data.readString(), data.readInt() != 0, data.readInt(), data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendImage: {
                    // The presence flag is read before the Uri: 0 yields a null imgUri with
                    // nothing more to read, while 1 means a Uri follows and Uri.CREATOR rebuilds
                    // it before the thumbnail path is read. The two boolean slots are force and
                    // isUploadMode, with the ids and albumID between them.
                    this.sendImage(data.readString(), data.readInt() != 0 ? Uri.CREATOR.createFromParcel(data) : null, data.readString(), data.readInt() != 0, data.readInt(), data.readInt(), data.readInt(), data.readInt() != 0, data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getImage: {
                    // Same layout as getMovie, one string, a boolean int and two ints; only the
                    // transaction code tells the two apart.
                    this.getImage(data.readString(), data.readInt() != 0, data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendMovie: {
                    // Laid out like sendImage, with movieID in the slot that sendImage uses for
                    // albumID.
                    this.sendMovie(data.readString(), data.readInt() != 0 ? Uri.CREATOR.createFromParcel(data) : null, data.readString(), data.readInt() != 0, data.readInt(), data.readInt(), data.readInt(), data.readInt() != 0, data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getMovie: {
                    this.getMovie(data.readString(), data.readInt() != 0, data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendOperatorImage: {
                    // Plain values only: the sender ID string, then albumID, movieID and mode as
                    // ints.
                    this.sendOperatorImage(data.readString(), data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_auth: {
                    // One string after the token; checkunsend uses the same layout.
                    this.auth(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getmsg: {
                    // Three strings, read in the order userId, ID, Q.
                    this.getmsg(data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_checkunsend: {
                    this.checkunsend(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_deleteSend: {
                    // No arguments; only the token precedes the call, as with clearUnSendList.
                    this.deleteSend();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_addUnSendList: {
                    // The single int is the device ID; removeUnSendList reads the same layout.
                    this.addUnSendList(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_removeUnSendList: {
                    this.removeUnSendList(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_clearUnSendList: {
                    this.clearUnSendList();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    // readStrongBinder returns the client's callback binder, and the callback
                    // Stub's asInterface turns it into an object the service can call.
                    this.registerCallback(IChatReceiverServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    // This callback object is rebuilt from readStrongBinder, so it need not be the
                    // same Java object the service received in registerCallback; the binder behind
                    // it is what ties the two together.
                    this.unregisterCallback(IChatReceiverServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
            }
        }

        /**
         * Sending side, for a binder from another process. Each call writes the token and the
         * arguments, performs a blocking transact, then rethrows a remote exception.
         */
        private static class Proxy implements IChatReceiverService {
            /**
             * The remote binder every call is sent through; asBinder returns it, so the Proxy
             * shares the identity of the service binder it stands for.
             */
            private IBinder mRemote;

            Proxy(final IBinder mRemote) {
                this.mRemote = mRemote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Writes the token and then the arguments in declaration order, booleans as 1 or 0,
             * mirroring the TRANSACTION_send case.
             */
            @Override
            public void send(final String sendUserID, final String msg, final boolean force, final int deviceChatId, final int serverChatId, final int ope, final int mode) throws RemoteException {
                // Parcels come from a shared pool and must be recycled after use, which the
                // finally block does even when transact throws.
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(sendUserID);
                    data.writeString(msg);
                    data.writeInt(force ? 1 : 0);
                    data.writeInt(deviceChatId);
                    data.writeInt(serverChatId);
                    data.writeInt(ope);
                    data.writeInt(mode);
                    // Flags 0 make this a two-way call: the thread blocks until the service's
                    // onTransact returns and the reply is filled.
                    this.mRemote.transact(TRANSACTION_send, data, reply, 0);
                    // Reads the exception header the Stub wrote; if the service reported an
                    // exception, it is rethrown here in the caller.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void sendImage(final String sendUserID, final Uri imgUri, final String thumbnailFilePath, final boolean force, final int deviceChatId, final int serverChatId, final int albumID, final boolean isUploadMode, final int mode) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(sendUserID);
                    // A null Uri is sent as the flag 0 alone, and a non-null one as 1 followed by
                    // the Uri's own parcel form, which the Stub reads back through Uri.CREATOR.
                    if (imgUri != null) {
                        data.writeInt(1);
                        imgUri.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(thumbnailFilePath);
                    data.writeInt(force ? 1 : 0);
                    data.writeInt(deviceChatId);
                    data.writeInt(serverChatId);
                    data.writeInt(albumID);
                    // isUploadMode follows albumID, matching the order the Stub reads for
                    // TRANSACTION_sendImage.
                    data.writeInt(isUploadMode ? 1 : 0);
                    data.writeInt(mode);
                    this.mRemote.transact(TRANSACTION_sendImage, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void getImage(final String sendUserId, final boolean force, final int deviceChatId, final int serverChatId) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(sendUserId);
                    data.writeInt(force ? 1 : 0);
                    data.writeInt(deviceChatId);
                    data.writeInt(serverChatId);
                    this.mRemote.transact(TRANSACTION_getImage, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void sendMovie(final String sendUserID, final Uri imgUri, final String thumbnailFilePath, final boolean force, final int deviceChatId, final int serverChatId, final int movieID, final boolean isUploadMode, final int mode) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(sendUserID);
                    // Same null handling for the Uri as in sendImage.
                    if (imgUri != null) {
                        data.writeInt(1);
                        imgUri.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(thumbnailFilePath);
                    data.writeInt(force ? 1 : 0);
                    data.writeInt(deviceChatId);
                    data.writeInt(serverChatId);
                    // movieID takes the position that albumID has in sendImage; the Stub reads
                    // either as a plain int at that slot.
                    data.writeInt(movieID);
                    data.writeInt(isUploadMode ? 1 : 0);
                    data.writeInt(mode);
                    this.mRemote.transact(TRANSACTION_sendMovie, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void getMovie(final String sendUserId, final boolean force, final int deviceChatId, final int serverChatId) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // force is the second value, right after the user ID, in both getImage and
                    // getMovie.
                    data.writeString(sendUserId);
                    data.writeInt(force ? 1 : 0);
                    data.writeInt(deviceChatId);
                    data.writeInt(serverChatId);
                    this.mRemote.transact(TRANSACTION_getMovie, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void sendOperatorImage(final String sendUserID, final int albumID, final int movieID, final int mode) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // No boolean here; the three ints follow the ID directly.
                    data.writeString(sendUserID);
                    data.writeInt(albumID);
                    data.writeInt(movieID);
                    data.writeInt(mode);
                    this.mRemote.transact(TRANSACTION_sendOperatorImage, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void auth(final String userId) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(userId);
                    this.mRemote.transact(TRANSACTION_auth, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void getmsg(final String userId, final String ID, final String Q) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(userId);
                    data.writeString(ID);
                    data.writeString(Q);
                    this.mRemote.transact(TRANSACTION_getmsg, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void checkunsend(final String userId) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(userId);
                    this.mRemote.transact(TRANSACTION_checkunsend, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void deleteSend() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The parcel holds only the interface token, which the Stub still checks
                    // before calling deleteSend.
                    this.mRemote.transact(TRANSACTION_deleteSend, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void addUnSendList(final int deviceID) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // deviceID is the only value after the token; addUnSendList and
                    // removeUnSendList differ only in their transaction code.
                    data.writeInt(deviceID);
                    this.mRemote.transact(TRANSACTION_addUnSendList, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void removeUnSendList(final int deviceID) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceID);
                    this.mRemote.transact(TRANSACTION_removeUnSendList, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void clearUnSendList() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_clearUnSendList, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerCallback(final IChatReceiverServiceCallback cb) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The callback goes as a binder reference, and a null callback is written as a
                    // null binder.
                    data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    this.mRemote.transact(TRANSACTION_registerCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterCallback(final IChatReceiverServiceCallback cb) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The same binder as at registration is written, so the service can recognise
                    // the callback by it.
                    data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    this.mRemote.transact(TRANSACTION_unregisterCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
