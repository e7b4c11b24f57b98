/*
 * Stand-in for the system_server code that admits playback capture requests (host program, not
 * rebuilt). A request names the calling package; the stock rules allow capture only to privileged
 * callers and only up to 16 kHz mono. Each method runs through the stand-in hook dispatch, so the
 * module's hooks change its results for real.
 */
package com.android.server.audio;

import android.media.AudioFormat;

import io.github.libxposed.api.HookRegistry;

public final class PlaybackCaptureController {
    /** Highest capture rate the stock rules allow. */
    public static final int RESTRICTED_RATE = 16000;

    /** Throws SecurityException unless the caller may capture playback at all. */
    public static boolean checkCaptureScope(String packageName) {
        return (Boolean) HookRegistry.dispatch(PlaybackCaptureController.class, "checkCaptureScope",
                new Class<?>[]{String.class}, null, new Object[]{packageName}, args -> {
                    if (!"com.android.systemui".equals(args[0]) && !"android".equals(args[0]))
                        throw new SecurityException("Playback capture not allowed for " + args[0]);
                    return true;
                });
    }

    /** Whether the requested format passes the restriction. */
    public static boolean validateFormat(String packageName, AudioFormat format) {
        return (Boolean) HookRegistry.dispatch(PlaybackCaptureController.class, "validateFormat",
                new Class<?>[]{String.class, AudioFormat.class}, null, new Object[]{packageName, format},
                args -> ((AudioFormat) args[1]).getSampleRate() <= RESTRICTED_RATE
                        && ((AudioFormat) args[1]).getChannelCount() == 1);
    }

    /** The format the capture mix is built with: the request, clamped to the restriction. */
    public static AudioFormat buildMixFormat(String packageName, AudioFormat requested) {
        return (AudioFormat) HookRegistry.dispatch(PlaybackCaptureController.class, "buildMixFormat",
                new Class<?>[]{String.class, AudioFormat.class}, null, new Object[]{packageName, requested},
                args -> new AudioFormat.Builder((AudioFormat) args[1])
                        .setSampleRate(Math.min(RESTRICTED_RATE, ((AudioFormat) args[1]).getSampleRate()))
                        .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                        .build());
    }

    /** Admits a request: scope, then format, then the mix format it gets. */
    public static AudioFormat admit(String packageName, AudioFormat requested) {
        checkCaptureScope(packageName);
        if (!validateFormat(packageName, requested))
            return buildMixFormat(packageName, requested);
        return requested;
    }
}
