/*
 * Runs the MIDlet once in a headless MicroEmulator and checks the SnowCanvas it shows by pressing
 * keys, painting frames into off-screen images and reading or writing its private fields by
 * reflection. All tests share the one canvas and the static Settings, so reset puts the settings,
 * the snow speed and clock mode back before each test. Pixel checks go through frame, rowColor and
 * count. Timing checks go through waitFor, which polls a condition for up to 10 seconds, and pass,
 * which waits on the repaint counter that the display listener raises.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;

/**
 * Starts the MIDlet in MicroEmulator, headless, and drives the canvas it shows by its keys and by
 * painting it onto an image. Key 0 ends the MIDlet, so that test runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SnowTest {

    /**
     * Expected commonest colours of the top and bottom rows of the sky and of the field; YELLOW is
     * the colour looked for on the text screens.
     */
    private static final int SKY_TOP = 0x0052D6, SKY_BOTTOM = 0x67A5C7;
    private static final int FIELD_TOP = 0x9BBCBF, FIELD_BOTTOM = 0xC5DCD4;
    private static final int YELLOW = 0xFFFF00;

    private static SnowCanvas canvas;
    private static int width, height;
    /**
     * Raised by the emulator's repaint listener on another thread and read by pass on the test
     * thread, hence volatile.
     */
    private static volatile int repaints;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // The system app class loader runs Main in the test's own class loader, so the
        // Main.instance and Settings fields the tests read and set are the ones the MIDlet uses.
        Headless.main(new String[] {"--appclassloader", "system", "--device", "FullColorDevice", "Main"});
        waitFor(() -> Main.instance != null && Display.getDisplay(Main.instance).getCurrent() instanceof SnowCanvas);
        canvas = (SnowCanvas) Display.getDisplay(Main.instance).getCurrent();
        width = canvas.getWidth();
        height = canvas.getHeight();
        // Counts every repaint of the emulator display; pass waits on this counter.
        DeviceImpl.getEmulatorContext().getDisplayComponent().addDisplayRepaintListener(image -> repaints++);
    }

    @Before
    public void reset() throws Exception {
        // The MIDlet lives across all tests, so the static settings a test changes are put back
        // here.
        Settings.windAuto = true;
        Settings.shading = true;
        Settings.screen = 0;
        // Fifty presses of DOWN take the speed to its floor from any value the tests reach;
        // speedStaysWithinBounds shows that floor is 2.
        for (int i = 0; i < 50; i++) key(game(Canvas.DOWN));
        // Pound puts the hour back under the clock, as the end of shadingLaysTheOverlayOfTheHour
        // checks through useClock.
        key(Canvas.KEY_POUND);
        pass();
    }

    @Test
    public void startShowsTheSceneFullScreen() throws Exception {
        assertEquals(DeviceFactory.getDevice().getDeviceDisplay().getFullWidth(), width);
        assertEquals(DeviceFactory.getDevice().getDeviceDisplay().getFullHeight(), height);
        // Nine toggles shading, which reset left on, so this turns it off and the row colours
        // below are the plain ones.
        key(Canvas.KEY_NUM9);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int[] px = frame();

        // The sky takes the top two thirds: with a height of 320, sky is 320 - 106 = 214, so rows
        // 0 to 213 are sky and row 214 starts the field.
        int sky = height - height / 3;
        assertEquals(SKY_TOP, rowColor(px, 0));
        assertEquals(SKY_BOTTOM, rowColor(px, sky - 1));
        assertEquals(FIELD_TOP, rowColor(px, sky));
        assertEquals(FIELD_BOTTOM, rowColor(px, height - 1));

        int green = 0;
        for (int i = 0; i < px.length; i++) {
            int c = px[i] & 0xFFFFFF;
            // Counts pixels with no red or blue and a green value from 190 to 249.
            if ((c & 0xFF00FF) == 0 && (c >> 8) >= 190 && (c >> 8) < 250) green++;
        }
        assertTrue("tree", green > 100);
        // From 7:00 to 18:59 the star is expected in the darker red. The 5 by 5 box runs from 2
        // left of and above its centre to 2 right of and below it, since count treats the end
        // bounds as exclusive.
        int star = hour > 6 && hour < 19 ? 0x990000 : 0xFF2222;
        assertTrue("star", count(px, star, width / 2 - 2, 2 * height / 5 - 2, width / 2 + 3, 2 * height / 5 + 3) > 0);

        Vector systems = (Vector) field(canvas, "snowflakes");
        // One snow system per 64 rows, rounded down: a height of 320 gives 5, each with 50
        // particles.
        assertEquals(height / 64, systems.size());
        for (int i = 0; i < systems.size(); i++) assertEquals(50, ((Snow) systems.elementAt(i)).particles.length);
    }

    @Test
    public void animationRepaintsAndEachPaintMovesTheSnow() throws Exception {
        for (int i = 0; i < 5; i++) pass();
        assertFalse(Arrays.equals(frame(), frame()));
    }

    @Test
    public void flakesFallAndRespawnAtTheGroundAndSides() {
        // The Snow is built directly, off the canvas, so the three particles can be placed by hand
        // and moved by one render.
        Snow snow = new Snow(width, height, 50);
        Particle low = snow.particles[0], left = snow.particles[1], falling = snow.particles[2];
        low.depth = left.depth = falling.depth = 2;
        low.x = left.x = falling.x = width;
        // Four times the height puts this flake well below the ground, and x = -100 puts the next
        // one off the left edge.
        low.y = 2 * height * 2;
        left.x = -100;
        left.y = falling.y = 20;
        snow.render(Image.createImage(width, height).getGraphics());

        assertTrue("respawned at the top", low.y <= 0 && low.y > -10);
        assertTrue("respawned at the right", left.x >= (int) (width * left.depth));
        // A flake of depth 2 at y = 20 moves in one render to 20 + 2 + 0.981 = 22.981.
        assertEquals(20 + 2 + 0.981f, falling.y, 0.001f);
    }

    @Test
    public void tuneLoops() throws Exception {
        waitFor(() -> player() != null && player().getState() == Player.STARTED);
        Player first = player();
        // The stream of the first player is kept so that the test can check it is closed once the
        // tune starts again on a new player.
        InputStream stream = (InputStream) field(Main.instance, "is");
        waitFor(() -> player() != first && player().getState() == Player.STARTED);
        assertEquals(Player.CLOSED, first.getState());
        try {
            stream.read();
            fail("the stream of the first player is still open");
        } catch (IOException closed) {
        }
    }

    @Test
    public void shadingLaysTheOverlayOfTheHour() throws Exception {
        key(Canvas.KEY_NUM3);
        key(Canvas.KEY_NUM1);
        pass();
        // Presses Three until the hour is 8, wrapping past 23: from 20 that is (32 - 20) % 24 = 12
        // presses, and from 8 none.
        for (int i = (32 - hour()) % 24; i > 0; i--) key(Canvas.KEY_NUM3);
        assertEquals(8, hour());
        waitFor(() -> rowColor(frame(), 0) == SKY_TOP);

        for (int i = 0; i < 8; i++) key(Canvas.KEY_NUM1);
        // Hour 0 is black at alpha 200: 55/255 of the sky stays.
        waitFor(() -> close(rowColor(frame(), 0), 0x52 * 55 / 255, 0xD6 * 55 / 255));

        // One and Three step the hour down and up with wraparound: 0 goes to 23 and back to 0.
        key(Canvas.KEY_NUM1);
        assertEquals(23, hour());
        key(Canvas.KEY_NUM3);
        assertEquals(0, hour());

        key(Canvas.KEY_NUM9);
        assertFalse(Settings.shading);
        assertEquals(SKY_TOP, rowColor(frame(), 0));
        key(Canvas.KEY_NUM9);
        assertTrue(Settings.shading);

        // The clock hour is read before and after the key, so the check still holds when the hour
        // turns over in between.
        int before = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        key(Canvas.KEY_POUND);
        int after = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        assertEquals(Boolean.TRUE, field(canvas, "useClock"));
        assertTrue(hour() == before || hour() == after);
    }

    @Test
    public void speedStaysWithinBoundsAndStopsRotationAbove12() throws Exception {
        key(game(Canvas.DOWN));
        assertEquals(2, field(canvas, "snowSpeed"));
        // Ten presses take the speed from 2 to 12, and the wind still rotates; the eleventh, to
        // 13, stops it.
        for (int i = 0; i < 10; i++) key(game(Canvas.UP));
        assertTrue(Settings.windRotating);

        key(game(Canvas.UP));
        assertFalse(Settings.windRotating);
        long ahead = (Long) field(canvas, "nextWindChange") - System.currentTimeMillis();
        // The next wind change is due between 5 and 30 seconds ahead, less up to 100 ms for the
        // time taken since the key.
        assertTrue(ahead > 4900 && ahead <= 30000);

        // The speed stops at 50. Then 37 presses of DOWN take it to 13 with the rotation still
        // off, and one more, to 12, turns it on again.
        for (int i = 0; i < 50; i++) key(game(Canvas.UP));
        assertEquals(50, field(canvas, "snowSpeed"));
        for (int i = 0; i < 37; i++) key(game(Canvas.DOWN));
        assertFalse(Settings.windRotating);
        key(game(Canvas.DOWN));
        assertTrue(Settings.windRotating);
    }

    @Test
    public void windRotatesJumpsAndTurnsByKeys() throws Exception {
        // The rotating wind is seen to pass angle 0 and then 5.
        waitFor(() -> wind() == 0);
        waitFor(() -> wind() == 5);

        // Eleven presses take the speed to 13, which stops the rotation. A due time of 0 then
        // forces a random change, seen when the next one is set at least 4.9 s ahead.
        for (int i = 0; i < 11; i++) key(game(Canvas.UP));
        declared(canvas, "nextWindChange").set(canvas, 0L);
        waitFor(() -> (Long) field(canvas, "nextWindChange") > System.currentTimeMillis() + 4900);
        assertTrue(wind() >= 0 && wind() < 360);

        key(Canvas.KEY_NUM7);
        assertFalse(Settings.windAuto);
        // With automatic wind off, a change due at once is neither made nor rescheduled over two
        // passes.
        declared(canvas, "nextWindChange").set(canvas, 0L);
        pass();
        assertEquals(0L, field(canvas, "nextWindChange"));

        // Left steps the angle down by 10 and turns 0 into 360, so at most 37 presses from any
        // multiple of 10 reach 360; right turns 360 into 0.
        for (int i = 0; i < 40 && wind() != 360; i++) key(game(Canvas.LEFT));
        assertEquals(360, wind());
        key(game(Canvas.RIGHT));
        assertEquals(0, wind());
        key(game(Canvas.LEFT));
        assertEquals(360, wind());
        key(game(Canvas.LEFT));
        assertEquals(350, wind());
    }

    @Test
    public void starCyclesTheScreens() throws Exception {
        // Text screens are checked by bands of this line height: screen 1 in its first four lines,
        // screen 2 in its seventh, screen 3 in its ninth.
        int line = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM).getHeight();
        assertEquals(0, count(frame(), YELLOW, 0, 0, width, height));
        key(Canvas.KEY_STAR);
        assertEquals(1, Settings.screen);
        assertTrue(count(frame(), YELLOW, 0, 0, width, 4 * line) > 0);

        key(Canvas.KEY_STAR);
        assertEquals(2, Settings.screen);
        assertEquals("no hour in clock mode", 0, count(frame(), YELLOW, 0, 6 * line, width, 7 * line));
        key(Canvas.KEY_NUM1);
        assertTrue("hour set by hand", count(frame(), YELLOW, 0, 6 * line, width, 7 * line) > 0);

        key(Canvas.KEY_STAR);
        assertEquals(3, Settings.screen);
        assertTrue(count(frame(), YELLOW, 0, 8 * line, width, 9 * line) > 0);
        key(Canvas.KEY_STAR);
        assertEquals(0, Settings.screen);
    }

    @Test
    public void dateAndCountdownFollowTheCalendar() {
        Calendar cal;
        String date, left;
        // Reads again until the second is the same after all three reads, so the expected strings
        // and the actual ones come from the same second.
        do {
            cal = Calendar.getInstance();
            date = Utils.dateTime();
            left = Utils.countdown(1);
        } while (cal.get(Calendar.SECOND) != Calendar.getInstance().get(Calendar.SECOND));

        String time = two(cal.get(Calendar.HOUR_OF_DAY)) + ":" + two(cal.get(Calendar.MINUTE)) + ":"
                + two(cal.get(Calendar.SECOND));
        int day = cal.get(Calendar.DAY_OF_MONTH), month = cal.get(Calendar.MONTH);
        assertEquals(day == 1 && month == 0 ? " С Новым Годом!!!! " + time
                : two(day) + "." + two(month + 1) + "." + cal.get(Calendar.YEAR) + " " + time, date);

        assertEquals("До Нового " + (cal.get(Calendar.YEAR) + 1) + " года: ", Utils.countdown(0));
        // Calendar.MONTH counts from 0, so before April the countdown is a fixed text.
        if (month < 3) {
            assertEquals("Еще куча времени!! =)", left);
            return;
        }
        // Each part counts down to the end of the year, with 31 days taken for every month, and
        // parts of 0 are left out: 15 November 22:30:10 gives 1 мес 16 дн 1 ч 29 м 49 с.
        int[] parts = {11 - month, 31 - day, 23 - cal.get(Calendar.HOUR_OF_DAY), 59 - cal.get(Calendar.MINUTE),
                59 - cal.get(Calendar.SECOND)};
        String[] units = {" мес ", " дн ", " ч ", " м ", " с "};
        String expected = "";
        for (int i = 0; i < parts.length; i++) if (parts[i] != 0) expected += parts[i] + units[i];
        assertEquals(expected, left);
    }

    @Test
    public void heldKeyRepeatsItsAction() throws Exception {
        // A repeated UP raises the speed as a press does, from the floor of 2 to 3.
        canvas.keyRepeated(game(Canvas.UP));
        assertEquals(3, field(canvas, "snowSpeed"));
    }

    @Test
    public void zeroKeyEndsTheMidlet() throws Exception {
        key(Canvas.KEY_NUM0);
        // Done once the emulator's current MIDlet is no longer Main.instance.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != Main.instance);
        assertNotSame(Main.instance, MIDletBridge.getCurrentMIDlet());
    }

    private static void key(int code) {
        canvas.keyPressed(code);
    }

    private static int game(int action) {
        // Turns a game action into this canvas's key code for it, which key then presses.
        return canvas.getKeyCode(action);
    }

    private static int hour() throws Exception {
        return (Integer) field(canvas, "hour");
    }

    private static int wind() throws Exception {
        return (Integer) field(canvas, "windAngle");
    }

    private static Player player() throws Exception {
        return (Player) field(Main.instance, "player");
    }

    /** True when colour c has no red and green and blue within 1 of those given. */
    private static boolean close(int c, int green, int blue) {
        return c >> 16 == 0 && Math.abs((c >> 8 & 0xFF) - green) <= 1 && Math.abs((c & 0xFF) - blue) <= 1;
    }

    /** Waits for two passes of the canvas's run loop, each ending in a repaint. */
    private static void pass() throws Exception {
        int before = repaints;
        waitFor(() -> repaints >= before + 2);
    }

    private static String two(int n) {
        return n < 10 ? "0" + n : "" + n;
    }

    private static int[] frame() {
        // Paints the canvas straight into an off-screen image, apart from the display, and returns
        // its ARGB pixels row by row, each at index y * width + x.
        Image img = Image.createImage(width, height);
        canvas.paint(img.getGraphics());
        int[] px = new int[width * height];
        img.getRGB(px, 0, width, 0, 0, width, height);
        return px;
    }

    /** The commonest colour of row y, so that flakes and the tree over it don't count. */
    private static int rowColor(int[] px, int y) {
        Map<Integer, Integer> counts = new HashMap<>();
        int best = 0;
        for (int x = 0; x < width; x++) {
            int c = px[y * width + x] & 0xFFFFFF;
            counts.merge(c, 1, Integer::sum);
            // Best changes only on a strictly larger count, so in a tie the colour that reached
            // that count first is kept.
            if (counts.get(c) > counts.getOrDefault(best, 0)) best = c;
        }
        return best;
    }

    /**
     * Counts pixels of the given RGB colour, with alpha ignored, in columns x0 to x1 and rows y0
     * to y1, both ends exclusive.
     */
    private static int count(int[] px, int color, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++)
                if ((px[y * width + x] & 0xFFFFFF) == color) n++;
        return n;
    }

    private static Field declared(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        // Lets the tests read and set private fields of the canvas and of Main.
        f.setAccessible(true);
        return f;
    }

    private static Object field(Object owner, String name) throws Exception {
        return declared(owner, name).get(owner);
    }

    private static void waitFor(Callable<Boolean> state) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Polls every 2 ms and fails the test once 10 seconds pass without the condition.
        while (!state.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(2);
        }
    }
}
