/*
 * Drives the scene. The constructor fills the screen, builds the sky and one 50-flake snow system
 * per 64 pixels of height, and starts a thread. About every 20 ms that thread advances the wind
 * and clock state and asks for a repaint. Each paint draws the cached background, the sun, each
 * snow system (which moves its flakes as it renders), optional shading, and one text screen chosen
 * by Settings.screen. Key presses change fall speed, wind, hour and settings.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SnowCanvas extends Canvas implements Runnable {
    
    // переменные игровой логики
    private int width, height;
    /**
     * Holds Snow systems as ParticleSystem; paint walks it by index.
     */
    private Vector snowflakes;
    private int snowSpeed;
    private int windAngle;
    /**
     * Time in milliseconds after which automatic wind picks a new angle. It starts at zero, so the
     * first check fires at once.
     */
    private long nextWindChange;
    
    // игровые "хелперы"
    private Sky sky;
    private Image skyImage;
    
    /**
     * While true, the shading follows the device clock. Keys 1 and 3 clear it and step the hour by
     * hand, and key # restores it.
     */
    private boolean useClock;
    private int hour;

    public SnowCanvas() {
        setFullScreenMode(true);
        
        width = getWidth();
        height = getHeight();
        
        useClock = true;
        hour = Utils.hour();
        snowSpeed = 2;
        windAngle = (int) Utils.randomFloat(0, 360);
        
        Snow.setFallSpeed(snowSpeed);
        Snow.setWindAngle(windAngle);
        
        sky = new Sky(width, height);
        skyImage = sky.createBackground();
        
        snowflakes = new Vector();
        // Integer division: a 320-pixel screen gets 5 systems, and a screen under 64 pixels gets
        // none.
        for (int i = 0; i < (height / 64); i++) 
            snowflakes.addElement(new Snow(width, height, 50));
        
        new Thread(this).start();
    }
    
    /**
     * Отрисовка происходящего
     */
    public final void paint(Graphics g) {
        g.drawImage(skyImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Each layer covers the one before, so shading tints the sun and the snow, and text stays
        // on top.
        sky.drawSun(g);
        
        for (int i = 0; i < snowflakes.size(); i++) 
            ((ParticleSystem) snowflakes.elementAt(i)).render(g);
        
        if (Settings.shading) sky.drawBuffer(g);
        
        // Screen 1 shows the date and New Year countdown, 2 the settings and 3 the key help; 0
        // shows no text.
        if (Settings.screen == 1) {
            final String[] infoMessage = new String[] {
                    "Сейчас: ",
                    Utils.dateTime(),
                    Utils.countdown(0),
                    Utils.countdown(1)
                };
            sky.drawLines(g, infoMessage);
        } else if (Settings.screen == 2) {
            // The hour line appears only while shading is on and the hour is set by hand.
            final String[] settingsMessage = new String[] {
                "Параметры", "", 
                "Направление ветра: " + windAngle,
                "Скорость снегопада: " + snowSpeed,
                "Автосмена ветра: " + (Settings.windAuto ? "вкл" : "выкл"), 
                "Затемнения: " + (Settings.shading ? "вкл" : "выкл"), 
                (Settings.shading && !useClock) ? "Время: " + hour : ""
            };
            sky.drawLines(g, settingsMessage);
        } else if (Settings.screen == 3) {
            final String[] helpMessage = new String[] {
                "Автор:",
                "Пётр Сидоров", "",
                "Управление: ",
                "Вверх/вниз:",
                "Скорость снегопада", "Влево/вправо:",
                "Направление ветра",
                "1,3 - затемнение",
                "# - сброс", "7 - Автосмена ветра",
                "9 - Затемнения", "* - информация"};
            sky.drawLines(g, helpMessage);
        }
    }
    
    /**
     * Метод, выполняющийся в отдельном потоке.
     */
    public final void run() {
        while(true) {
            // Rotation turns the wind 5 degrees per pass and wraps past 360 to 0, so one full turn
            // takes about 72 passes.
            if (Settings.windRotating) {
                synchronized (this) {
                    windAngle += 5;
                    if (windAngle > 360) windAngle = 0; 
                }
            } else if (Settings.windAuto) {
                // randomFloat(5, 30) yields a value in [5, 30), so each automatic angle holds for
                // 5 to 30 seconds.
                if (System.currentTimeMillis() > nextWindChange) {
                    windAngle = (int) Utils.randomFloat(0, 360);
                    nextWindChange = System.currentTimeMillis() 
                                + (long)(Utils.randomFloat(5, 30)*1000);
                }
            }
            
            if (Settings.shading) {
                // setHour returns early when the hour is unchanged, so the shade buffer is
                // refilled only when the hour changes.
                if (useClock) hour = Utils.hour();
                
                sky.setHour(hour);
            }
            
            // Pushes the angle, whether changed here or by keys, to every Snow system through its
            // static field.
            Snow.setWindAngle(windAngle);

            // repaint only queues a paint; flakes move when paint calls render, not in this loop.
            repaint();
            
            try {
                Thread.sleep(20); 
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * New systems respawn every flake, so the scene restarts after a resize. Wind and fall speed
     * carry over because they live in static fields of Snow.
     */
    protected final void sizeChanged(int w, int h) {
        width = getWidth();
        height = getHeight();
        // The background and the snow systems are made again for the new size.
        sky = new Sky(width, height);
        skyImage = sky.createBackground();
        snowflakes = new Vector();
        for (int i = 0; i < (height / 64); i++) 
            snowflakes.addElement(new Snow(width, height, 50));
        super.sizeChanged(w, h);
    }
    
    protected final synchronized void keyPressed(int keyCode) {
        // Game actions are checked first, so a key mapped to UP, DOWN, LEFT or RIGHT returns
        // before the number-key switch.
        switch(getGameAction(keyCode)) {
            case Canvas.UP:
                snowSpeed++;
                // Above speed 12, rotation stops and automatic wind change starts after 5 to 30
                // seconds. Speed is capped at 50. On the way down it is floored at 2, and 12 or
                // less turns rotation back on.
                if (snowSpeed > 12) {
                    Settings.windRotating = false;
                    nextWindChange = System.currentTimeMillis() 
                                + (long)(Utils.randomFloat(5, 30)*1000);
                }
                if (snowSpeed > 50) snowSpeed = 50;
                Snow.setFallSpeed(snowSpeed);
                return;

            case Canvas.DOWN:
                snowSpeed--;
                if (snowSpeed <= 12) Settings.windRotating = true;
                if (snowSpeed < 2) snowSpeed = 2;
                Snow.setFallSpeed(snowSpeed);
                return;

            case Canvas.LEFT:
                windAngle -= 10;
                // Wind steps by 10 degrees and wraps: 0 minus 10 becomes 360, and 360 plus 10
                // becomes 0.
                if (windAngle < 0) windAngle = 360;
                Snow.setWindAngle(windAngle);
                return;

            case Canvas.RIGHT:
                windAngle += 10;
                if (windAngle > 360) windAngle = 0; 
                Snow.setWindAngle(windAngle);
                return;

        }
        switch(keyCode) {
            case Canvas.KEY_NUM1:
                useClock = false;
                // The hour wraps within 0 to 23, the range of the sky's 24 shades.
                hour--;
                if (hour < 0) hour = 23;
                return;
            
            case Canvas.KEY_NUM3:
                useClock = false;
                hour++;
                if (hour > 23) hour = 0;
                return;
                
            case Canvas.KEY_POUND:
                useClock = true;
                hour = Utils.hour();
                return;
            
            case Canvas.KEY_STAR:
                // The star key cycles screens 0, 1, 2, 3 and back to 0.
                Settings.screen++;
                if (Settings.screen > 3) Settings.screen = 0;
                return;
                
            case Canvas.KEY_NUM7:
                Settings.windAuto = !Settings.windAuto;
                return;
                
            case Canvas.KEY_NUM9:
                Settings.shading = !Settings.shading;
                return;
                
            case Canvas.KEY_NUM0:
                // Key 0 ends the app through the midlet's destroyApp.
                Main.instance.destroyApp(true);
                return;
        }
    }
    
    protected final void keyRepeated(int keyCode) {
        // A repeat event runs the same action as a press, so holding a key keeps changing speed,
        // wind or hour.
        keyPressed(keyCode);
    }

}
