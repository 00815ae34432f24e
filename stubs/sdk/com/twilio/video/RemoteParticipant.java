/*
 * Stand-in for Twilio Programmable Video (com.twilio.video), written from this app's callers
 * (VideoActivity and layout video_content); it is not the maker's code. Only the members the app
 * uses are here.
 */
package com.twilio.video;

/**
 * Another party connected to the same room.
 */
public class RemoteParticipant {

    RemoteParticipant() {
    }
}
