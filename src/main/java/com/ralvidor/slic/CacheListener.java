/*
 * Empty interface typing the listener field SpriteCache keeps.
 */
package com.ralvidor.slic;

public interface CacheListener {
}
