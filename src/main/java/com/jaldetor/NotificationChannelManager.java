/*
 * Registers the app's notification channels with the system in one batch. Channels 1, 2 and 4 are
 * always built, and channel 3 is built only when a Utility flag is set. All channels go to
 * NotificationManager together at the end.
 */
package com.jaldetor;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NotificationChannelManager {

    public static final String CHANNEL_ID_1 = "CHANNEL_ID_1";
    public static final String CHANNEL_ID_2 = "CHANNEL_ID_2";
    public static final String CHANNEL_ID_3 = "CHANNEL_ID_3";
    public static final String CHANNEL_ID_4 = "CHANNEL_ID_4";

    public static void create(final Context context) {

        final List<NotificationChannel> list = new ArrayList<>();

        // Default importance with vibration, lights and a badge.
        NotificationChannel channel1 = new NotificationChannel(
                CHANNEL_ID_1,
                context.getString(R.string.channel_1),
                NotificationManager.IMPORTANCE_DEFAULT);
        channel1.enableVibration(true);
        channel1.enableLights(true);
        channel1.setShowBadge(true);
        list.add(channel1);

        // Low importance with vibration, lights and the badge all turned off.
        NotificationChannel channel2 = new NotificationChannel(
                CHANNEL_ID_2,
                context.getString(R.string.channel_2),
                NotificationManager.IMPORTANCE_LOW);
        channel2.enableVibration(false);
        channel2.enableLights(false);
        channel2.setShowBadge(false);
        list.add(channel2);

        // When the flag is false, channel 3 is simply left out of the list. A channel 3 registered
        // by an earlier call stays in place, because createNotificationChannels never deletes
        // channels.
        if (Utility.GetNotificationDisplayFlag() == true) {
            NotificationChannel channel3 = new NotificationChannel(
                    CHANNEL_ID_3,
                    context.getString(R.string.channel_3),
                    NotificationManager.IMPORTANCE_HIGH);
            // Sixty entries of 500 ms alternate pause and vibration, starting with a pause. That
            // gives 30 pauses and 30 buzzes, 30000 ms in all.
            long pattern[] = new long[60];
            Arrays.fill(pattern, 500);
            channel3.setVibrationPattern(pattern);
            channel3.enableLights(true);
            channel3.setShowBadge(false);
            // Removes the sound, so this high-importance channel alerts only by vibration and
            // lights.
            channel3.setSound(null, null);
            list.add(channel3);
        }

        NotificationChannel channel4 = new NotificationChannel(
                CHANNEL_ID_4,
                context.getString(R.string.channel_4),
                NotificationManager.IMPORTANCE_LOW);
        channel4.enableVibration(false);
        channel4.enableLights(false);
        channel4.setShowBadge(false);
        list.add(channel4);


        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // For an ID the system already knows, this call updates only user-visible text such as the
        // name. Importance, vibration, lights and badge stay as first registered.
        manager.createNotificationChannels(list);
    }
}
