/*
 * Stand-in for the island plugin's icon view holder (host program, not rebuilt). It holds an icon
 * container with the native fixed icon and lottie views, the bound pic info and notification data,
 * and the colour pair the plugin derives from artwork. Every method the module hooks runs through
 * the stand-in hook dispatch; the original bodies do the plain work (store, show, count
 * animations, average colours).
 */
package miui.systemui.dynamicisland.module;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import io.github.libxposed.api.HookRegistry;
import kotlin.Pair;

public class IslandIconViewHolder {
    public static int gradientTopColor = 0xFFFFFFFF;
    public static int gradientBottomColor = 0xFFB0B0B0;

    /** What the island shows: pic names such as "musicWave" or "musicPause", and a type. */
    public static final class PicInfo {
        private final String pic;
        private final int type;

        public PicInfo(String pic, int type) {
            this.pic = pic;
            this.type = type;
        }

        public String getPic() { return pic; }

        public int getType() { return type; }
    }

    /** The island's notification data. */
    public static final class IslandData {
        private final Bundle extras;

        public IslandData(Bundle extras) { this.extras = extras; }

        public Bundle getExtras() { return extras; }
    }

    public PicInfo picInfo;
    public IslandData data;
    public final FrameLayout iconContainer;
    public final ImageView fixIcon;
    public final View lottieView;
    public final View lottieViewStub;
    public final View lottieBigView;
    public final View lottieBigViewStub;
    /** Native animations that actually ran. */
    public int animations;

    public IslandIconViewHolder(Context context) {
        iconContainer = new FrameLayout(context);
        fixIcon = new ImageView(context);
        lottieView = new View(context);
        lottieViewStub = new View(context);
        lottieBigView = new View(context);
        lottieBigViewStub = new View(context);
        iconContainer.addView(fixIcon, new FrameLayout.LayoutParams(60, 60));
        iconContainer.addView(lottieView, new FrameLayout.LayoutParams(60, 60));
        iconContainer.addView(lottieBigView, new FrameLayout.LayoutParams(78, 78));
        lottieBigView.setVisibility(View.GONE);
    }

    private Object call(String name, Class<?>[] types, Object[] args, HookRegistry.Original original) {
        return HookRegistry.dispatch(IslandIconViewHolder.class, name, types, this, args, original);
    }

    public void bind(PicInfo info, IslandData data) {
        call("bind", new Class<?>[]{PicInfo.class, IslandData.class}, new Object[]{info, data}, args -> {
            picInfo = (PicInfo) args[0];
            this.data = (IslandData) args[1];
            return null;
        });
    }

    public void onShow() {
        call("onShow", new Class<?>[0], new Object[0], args -> {
            iconContainer.setVisibility(View.VISIBLE);
            return null;
        });
    }

    public void playAnimation() {
        call("playAnimation", new Class<?>[0], new Object[0], args -> animations++);
    }

    public void playBigAnimation() {
        call("playBigAnimation", new Class<?>[0], new Object[0], args -> animations++);
    }

    public void onHidden() {
        call("onHidden", new Class<?>[0], new Object[0], args -> {
            iconContainer.setVisibility(View.INVISIBLE);
            return null;
        });
    }

    public void onDetach() {
        call("onDetach", new Class<?>[0], new Object[0], args -> null);
    }

    /** The gradient pair for artwork: its average colour on top, half as bright below. */
    public Pair<Integer, Integer> getLottieColor(Bitmap bitmap) {
        @SuppressWarnings("unchecked")
        final Pair<Integer, Integer> pair = (Pair<Integer, Integer>) call("getLottieColor",
                new Class<?>[]{Bitmap.class}, new Object[]{bitmap}, args -> {
                    final Bitmap source = (Bitmap) args[0];
                    long r = 0, g = 0, b = 0;
                    final int count = source.getWidth() * source.getHeight();
                    for (int y = 0; y < source.getHeight(); y++)
                        for (int x = 0; x < source.getWidth(); x++) {
                            final int pixel = source.getPixel(x, y);
                            r += (pixel >> 16) & 0xff;
                            g += (pixel >> 8) & 0xff;
                            b += pixel & 0xff;
                        }
                    final int top = 0xFF000000 | (int) (r / count) << 16 | (int) (g / count) << 8 | (int) (b / count);
                    final int bottom = 0xFF000000 | (int) (r / count / 2) << 16 | (int) (g / count / 2) << 8 | (int) (b / count / 2);
                    return new Pair<>(top, bottom);
                });
        return pair;
    }

    public void setFixIcon(Icon icon) {
        call("setFixIcon", new Class<?>[]{Icon.class}, new Object[]{icon}, args -> {
            fixIcon.setImageIcon((Icon) args[0]);
            fixIcon.setVisibility(View.VISIBLE);
            return null;
        });
    }
}
