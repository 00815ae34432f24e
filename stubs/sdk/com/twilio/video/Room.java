/*
 * Stand-in for Twilio Programmable Video (com.twilio.video), written from this app's callers
 * (VideoActivity and layout video_content); it is not the maker's code. Only the members the app
 * uses are here.
 */
package com.twilio.video;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A connection to a named room. This stand-in keeps its rooms in the process: parties that
 * connect to the same name see each other as remote participants. Every listener call is posted
 * on the main looper.
 */
public class Room {
    /** Connected rooms by name, in this process. */
    private static final Map<String, List<Room>> ROOMS = new HashMap<>();

    private static final int STATE_CONNECTING = 0;
    private static final int STATE_CONNECTED = 1;
    private static final int STATE_DISCONNECTED = 2;

    private final String name;
    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** How this party appears to the others in the room. */
    private final RemoteParticipant asRemote = new RemoteParticipant();
    private final List<RemoteParticipant> remoteParticipants = new ArrayList<>();
    private int state = STATE_CONNECTING;

    Room(String name, Listener listener) {
        this.name = name;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    public List<RemoteParticipant> getRemoteParticipants() {
        synchronized (ROOMS) {
            return new ArrayList<>(remoteParticipants);
        }
    }

    void connect(final String accessToken) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (accessToken == null || accessToken.isEmpty()) {
                    fail(new TwilioException(TwilioException.ACCESS_TOKEN_INVALID_EXCEPTION, "Invalid Access Token"));
                } else if (name == null || name.isEmpty()) {
                    fail(new TwilioException(TwilioException.ROOM_NAME_INVALID_EXCEPTION, "Room name is invalid"));
                } else {
                    join();
                }
            }
        });
    }

    private void fail(TwilioException e) {
        synchronized (ROOMS) {
            if (state != STATE_CONNECTING) {
                return;
            }
            state = STATE_DISCONNECTED;
        }
        listener.onConnectFailure(this, e);
    }

    private void join() {
        final List<Room> others;
        synchronized (ROOMS) {
            if (state != STATE_CONNECTING) {
                return;
            }
            state = STATE_CONNECTED;
            List<Room> rooms = ROOMS.get(name);
            if (rooms == null) {
                rooms = new ArrayList<>();
                ROOMS.put(name, rooms);
            }
            others = new ArrayList<>(rooms);
            for (Room other : others) {
                remoteParticipants.add(other.asRemote);
                other.remoteParticipants.add(asRemote);
            }
            rooms.add(this);
        }
        listener.onConnected(this);
        for (final Room other : others) {
            other.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (other.isConnected()) {
                        other.listener.onParticipantConnected(other, asRemote);
                    }
                }
            });
        }
    }

    /**
     * Leaves the room; the listener hears onDisconnected, and the others in the room hear
     * onParticipantDisconnected. Calling it again does nothing.
     */
    public void disconnect() {
        final List<Room> others = new ArrayList<>();
        synchronized (ROOMS) {
            if (state == STATE_DISCONNECTED) {
                return;
            }
            boolean wasConnected = (state == STATE_CONNECTED);
            state = STATE_DISCONNECTED;
            if (wasConnected) {
                List<Room> rooms = ROOMS.get(name);
                if (rooms != null) {
                    rooms.remove(this);
                    if (rooms.isEmpty()) {
                        ROOMS.remove(name);
                    }
                    others.addAll(rooms);
                }
                for (Room other : others) {
                    other.remoteParticipants.remove(asRemote);
                }
                remoteParticipants.clear();
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDisconnected(Room.this, null);
            }
        });
        for (final Room other : others) {
            other.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (other.isConnected()) {
                        other.listener.onParticipantDisconnected(other, asRemote);
                    }
                }
            });
        }
    }

    private boolean isConnected() {
        synchronized (ROOMS) {
            return state == STATE_CONNECTED;
        }
    }

    /**
     * Room events.
     */
    public interface Listener {
        void onConnected(Room room);

        void onConnectFailure(Room room, TwilioException twilioException);

        void onDisconnected(Room room, TwilioException twilioException);

        void onParticipantConnected(Room room, RemoteParticipant remoteParticipant);

        void onParticipantDisconnected(Room room, RemoteParticipant remoteParticipant);
    }
}
