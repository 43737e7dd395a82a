/*
 * Builds a MicroEmulator device whose images and screen painting use FullColorGraphics, where
 * getDisplayColor returns its argument unchanged and drawRGB draws the pixels through a
 * BufferedImage.
 */
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Stand-in for a phone's full-colour screen in MicroEmulator, which leaves getDisplayColor
 * unimplemented and writes drawRGB's alpha over the screen instead of blending it.
 */
public class FullColorDevice extends J2SEDevice {

    private DeviceDisplay display;

    public DeviceDisplay getDeviceDisplay() {
        if (display == null) display = new J2SEDeviceDisplay(getEmulatorContext()) {
            public Image createImage(int width, int height) {
                return new J2SEMutableImage(width, height) {
                    public Graphics getGraphics() {
                        Graphics2D g = (Graphics2D) getImage().getGraphics();
                        g.setClip(0, 0, getWidth(), getHeight());
                        return new FullColorGraphics(g, this);
                    }
                };
            }

            public void paintDisplayable(java.awt.Graphics g, int x, int y, int width, int height) {
                g.setClip(x, y, width, height);
                MIDletBridge.getMIDletAccess().getDisplayAccess()
                        .paint(new FullColorGraphics((Graphics2D) g, getDisplayImage()));
            }
        };
        return display;
    }

    static class FullColorGraphics extends J2SEDisplayGraphics {

        FullColorGraphics(Graphics2D g, MutableImage image) {
            super(g, image);
        }

        public int getDisplayColor(int color) {
            return color;
        }

        public void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height,
                boolean processAlpha) {
            BufferedImage img = new BufferedImage(width, height,
                    processAlpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
            img.setRGB(0, 0, width, height, rgbData, offset, scanlength);
            getGraphics().drawImage(img, x, y, null);
        }
    }
}
