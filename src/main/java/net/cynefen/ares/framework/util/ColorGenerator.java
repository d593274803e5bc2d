package net.cynefen.ares.framework.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Picks background colours for letter avatars: the same key always gets the same colour.
 */
public class ColorGenerator {

    public static final ColorGenerator DEFAULT = new ColorGenerator(Arrays.asList(
            0xFFE57373, 0xFFF06292, 0xFFBA68C8, 0xFF9575CD,
            0xFF7986CB, 0xFF64B5F6, 0xFF4FC3F7, 0xFF4DD0E1,
            0xFF4DB6AC, 0xFF81C784, 0xFFAED581, 0xFFFF8A65,
            0xFFD4E157, 0xFFFFB74D, 0xFFA1887F, 0xFF90A4AE));

    private final List<Integer> mColors;
    private final Random mRandom;

    private ColorGenerator(List<Integer> colors) {
        mColors = Collections.unmodifiableList(colors);
        mRandom = new Random(System.currentTimeMillis());
    }

    public int getRandomColor() {
        return mColors.get(mRandom.nextInt(mColors.size()));
    }

    /**
     * Colour chosen from the key's hash code, so it is stable for equal keys.
     */
    public int getColor(Object key) {
        return mColors.get(Math.floorMod(key.hashCode(), mColors.size()));
    }
}
