/*
 * Holds a buddy's name and icon as two package-visible fields, both initially null.
 */
package org.selreza.j2mechat;

import javax.microedition.lcdui.Image;

class buddy {
        String bName = null;
        Image image = null;
}
