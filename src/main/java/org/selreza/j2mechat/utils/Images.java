package org.selreza.j2mechat.utils;

import javax.microedition.lcdui.Image;

/*
 * This class provides a very simple static method to load images.
 */
public class Images {
    
    /**
     * Loads "/org/selreza/j2mechat/<imgName>.png" from the application resources.
     */
    public static Image getImg(String imgName) {
        Image buddyIcon = null;
        try {
            buddyIcon = Image.createImage( "/org/selreza/j2mechat/" + imgName + ".png");
        } catch (Exception e) {
        }
        // Null when the resource is absent or cannot be decoded, so callers must handle a missing
        // image.
        return buddyIcon;
    }    
    
}
