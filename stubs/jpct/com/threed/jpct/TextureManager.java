// Part of a plain stand-in for the jPCT-AE 3D engine (no OpenGL drawing; what the SDK computes through it is computed for real).
package com.threed.jpct;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Thread-safe registry of textures by name. */
public class TextureManager {
    private static final TextureManager INSTANCE = new TextureManager();
    private final Map<String, Texture> textures = new ConcurrentHashMap<String, Texture>();

    private TextureManager() {
    }

    public static TextureManager getInstance() {
        return INSTANCE;
    }

    public boolean containsTexture(String name) {
        return textures.containsKey(name);
    }

    public void addTexture(String name, Texture texture) {
        textures.put(name, texture);
    }

    public void replaceTexture(String name, Texture texture) {
        textures.put(name, texture);
    }

    public void removeTexture(String name) {
        textures.remove(name);
    }

    /** Forgets every texture. */
    public void flush() {
        textures.clear();
    }

    public void compress() {
    }
}
