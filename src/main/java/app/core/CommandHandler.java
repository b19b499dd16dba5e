package app.core;

import image.ImageLoader;

/**
 * A screen or fragment that loads images for the views it shows, with its own loader.
 */
public interface CommandHandler {
    ImageLoader getImageLoader();
}
