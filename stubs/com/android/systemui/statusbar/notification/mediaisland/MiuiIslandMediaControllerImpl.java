/*
 * Stand-in for SystemUI's media island controller (host program, not rebuilt): generateRightImage
 * builds the island's right image for a media entry into a Bundle. The original body only puts
 * the artwork Icon under miui_media_album_icon; the call runs through the stand-in hook dispatch.
 */
package com.android.systemui.statusbar.notification.mediaisland;

import android.content.Context;
import android.graphics.drawable.Icon;
import android.media.session.MediaSession;
import android.os.Bundle;

import io.github.libxposed.api.HookRegistry;

public final class MiuiIslandMediaControllerImpl {
    /** A playing media entry as the controller sees it. */
    public static final class MediaData {
        public MediaSession.Token token;
        public CharSequence song;
        public CharSequence artist;
        public Icon artwork;
    }

    public final Context context;

    public MiuiIslandMediaControllerImpl(Context context) {
        this.context = context;
    }

    public void generateRightImage(String key, MediaData media, Bundle pics) {
        HookRegistry.dispatch(MiuiIslandMediaControllerImpl.class, "generateRightImage",
                new Class<?>[]{String.class, MediaData.class, Bundle.class}, this, new Object[]{key, media, pics},
                args -> {
                    ((Bundle) args[2]).putParcelable("miui_media_album_icon", ((MediaData) args[1]).artwork);
                    return null;
                });
    }
}
