/*
 * Starts the application and loops background music. The constructor publishes the midlet in a
 * static field and gets its display. Each start builds the snow canvas, plays a bundled MIDI
 * resource and shows the canvas. The player reports back through playerUpdate, which restarts
 * playback when the tune ends.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener {

    private Display display;
    private Player player;
    private InputStream is;

    public Main() {
        instance = this;
        display = Display.getDisplay(this);
    }
    
    /**
     * Set in the constructor so the canvas can reach the running midlet, as key 0 does to exit.
     */
    public static Main instance;
    
    public void startApp() {
        SnowCanvas sc = new SnowCanvas();
        
        startPlayer();
        
        display.setCurrent(sc);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
    
    private void startPlayer() {
        try {
            // The stream of the player before, if any, is closed first.
            if (is != null) is.close();
            is = getClass().getResourceAsStream("/letitsnow.mid");

            is.read();
            is.read();

            // Realize and prefetch acquire the player's resources before start. Any exception in
            // opening or playing is only printed, so the app keeps running without sound.
            player = Manager.createPlayer(is, "audio/midi");
            player.realize();
            player.prefetch();

            player.addPlayerListener(this);
            player.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void playerUpdate(Player player, String event, Object eventData) {
        if (event.equals(PlayerListener.END_OF_MEDIA)) {
            // Each end of media closes this player and builds a fresh stream and player, so the
            // tune loops.
            player.close();
            startPlayer();
        }
    }
}
