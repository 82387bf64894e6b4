// Stand-in for Minecraft's KeyMapping: a named key binding that keeps its down state and its queue
// of clicks; the game sets and clicks mappings by key.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final InputConstants.Key key;
    private final Category category;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(final String name, final int keyCode, final Category category) {
        this.name = name;
        this.key = InputConstants.getKey(keyCode);
        this.category = category;
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    /** Sets the down state of every mapping bound to the key. */
    public static void set(final InputConstants.Key key, final boolean down) {
        for (final KeyMapping mapping : bound(key)) {
            mapping.setDown(down);
        }
    }

    /** Queues one click on every mapping bound to the key. */
    public static void click(final InputConstants.Key key) {
        for (final KeyMapping mapping : bound(key)) {
            mapping.clickCount++;
        }
    }

    private static List<KeyMapping> bound(final InputConstants.Key key) {
        synchronized (ALL) {
            return ALL.stream().filter(mapping -> mapping.key.getValue() == key.getValue()
                    && key.getValue() != InputConstants.UNKNOWN.getValue()).toList();
        }
    }

    public String getName() {
        return this.name;
    }

    public Category getCategory() {
        return this.category;
    }

    public boolean isDown() {
        return this.isDown;
    }

    public void setDown(final boolean down) {
        this.isDown = down;
    }

    public boolean consumeClick() {
        if (this.clickCount == 0) {
            return false;
        }
        this.clickCount--;
        return true;
    }

    /**
     * Wraps the plain display name in a literal, where Minecraft shows the key's translated name.
     */
    public Component getTranslatedKeyMessage() {
        return Component.literal(this.key.getDisplayName());
    }

    public record Category(Identifier id) {
        private static final List<Category> CATEGORIES = new ArrayList<>();

        public static Category register(final Identifier id) {
            final Category category = new Category(id);
            synchronized (CATEGORIES) {
                if (CATEGORIES.contains(category)) {
                    throw new IllegalArgumentException("Category '" + id + "' is already registered.");
                }
                CATEGORIES.add(category);
            }
            return category;
        }
    }
}
