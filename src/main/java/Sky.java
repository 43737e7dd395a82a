import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Класс, отвечающий за отрисовку неба. Вызывается из SnowCanvas.
 */
public final class Sky {
    
    /**
     * One ARGB overlay per hour of HOUR_OF_DAY, indexed 0..23; the top byte sets darkness, e.g.
     * 0xC8000000 is black at alpha 200 of 255, and index 8 is fully transparent. An hour outside
     * 0..23 throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] HOUR_COLORS = new int[] { 
        0xC8000000, // ночь
        0xC0000000,
        0xB7000000,
        0xAF000000,
        0x96000000,
        0x77000000,
        0x40000000, // рассвет
        0x1A000000,
        0, 
        0x0AFFFFFF, // утро
        0x1DFFFFFF,
        0x2AFFFFFF,
        0x3DFFFFFF,
        0x30FFFFFF,
        0x20DDDDDD,
        0x30AAAAAA,
        0x40777777,
        0x50555555,
        0x60333333,
        0x70111111,
        0x80000000, // закат
        0x90000000,
        0xA0000000,
        0xB0000000
    };

    private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    
    private int width, height;
    
    private int[] pixels;
    private int hour = -1;

    public Sky(int width, int height) {
        this.width = width;
        this.height = height;
        
        // Only half the screen height is stored; drawBuffer draws it twice, at y 0 and y height/2.
        pixels = new int[width * (height/2)];
        setHour(Utils.hour());
    }

    /**
     * Устанавливает час суток. Если время уже установлено,
     * то ничего не происходит.
     * @param aHour час суток
     */
    public final void setHour(int aHour) {
        // run() calls this every 20 ms, so the refill happens only when the hour actually changes.
        if (hour == aHour) return;
        
        hour = aHour;
        int max = pixels.length;
        for (int i = 0; i < max; i++) {
            pixels[i] = HOUR_COLORS[aHour];
        }
    }
    
    /**
     * Создает фон (небо, поле, елка).
     * @return фон, представленный в виде картинки.
     */
    public final Image createBackground() {
        Image img = Image.createImage(width, height);
        Graphics g = img.getGraphics();
        // Sky takes the top two thirds and the field the rest, e.g. height 320: sky rows 0..213,
        // field from row 214 for 106 rows.
        Utils.drawGradient(g, 0x52D6, 0x67A5C7, 0, 0, width, height - height/3);
        Utils.drawGradient(g, 0x9BBCBF, 0xC5DCD4, 0, height - height/3, width, height/3);
        // Tree base sits at 90% of the height; the tree is half the screen tall.
        drawTree(g, width/2, height - (height/10), height/2);
        return img;
    }
    
    /**
     * Рисует лучи солнца
     */
    public final void drawSun(Graphics g) {
        int color = 0xFF6666;
        // Hours 7 to 18 use darker rays.
        if (hour > 6 && hour < 19) color = 0x994444;
        
        g.setColor(color);
        // Three stars of shrinking radius (clip width /20, /25, /30) are stacked, each a shade
        // darker.
        drawStar(g, width/2, 2*height/5, g.getClipWidth()/20, 5);
        // Subtracting 0x2222 lowers green and blue by 0x22 with no borrow, e.g. 0xFF6666 becomes
        // 0xFF4444, then 0xFF2222.
        g.setColor(color - 0x2222);
        drawStar(g, width/2, 2*height/5, g.getClipWidth()/25, 5);
        g.setColor(color - 0x4444);
        drawStar(g, width/2, 2*height/5, g.getClipWidth()/30, 5);
    }

    /**
     * Отрисовывает затемнение неба.
     */
    public final void drawBuffer(Graphics g) {
        // The last argument true makes drawRGB honour the alpha byte, so the overlay blends
        // instead of painting solid colour.
        g.drawRGB(pixels, 0, width, 0, 0, width, height/2, true);
        g.drawRGB(pixels, 0, width, 0, height/2, width, height/2, true);
    }
    
    /**
     * Отображает текcт
     * @param lines Одна или несколько строк
     */
    public final void drawLines(Graphics g, String[] lines) {
        int dy = FONT.getHeight();
        g.setColor(0xFFFF00);
        g.setFont(FONT);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], width/2, dy*i, Graphics.TOP | Graphics.HCENTER);
        }
    }
    
    /** ------===== ПРИВАТНЫЕ МЕТОДЫ ======------ */

    private void drawTree(Graphics g, int x, int y, int height) {
        // Width unit from the clip width; the trunk is 2 units wide and 4 tall, centred on (x, y).
        int branches = g.getClipWidth()/30;
        g.setColor(0x785B30);
        g.fillRect(x-branches, y-2*branches, branches*2, branches*4);
        g.setColor(0x00FF00);
        // Seven tiers, tier i fanning lines across plus or minus branches*i, so lower tiers are
        // wider; each line gets a random green of 190..249.
        for (int i = 1, max=height/8; i < 8; i++) {
            for (int pos = -branches*i; pos < branches*i; pos++) {
                g.setColor(0x0, (int)(220 + Utils.randomFloat(-30, 30)), 0x0);
                g.drawLine(x, y - height  + max*i - (max-i), x + pos, y - height + max*(i+1));
            }
        }   
    }
    
    /**
     * Рисует звезду
     */
    private static void drawStar(Graphics g, int cx, int cy, int radius, int sides) {
        // Each spike is a triangle from an outer point at radius to two inner points at radius/2
        // half a step to either side; the start of -pi/2 points the first spike straight up, since
        // screen y grows downward. The closing disc of diameter radius fills the centre.
        double step = (2 * Math.PI) / sides;
        double start = -Math.PI/2;
        for (int i = 0; i < sides; i++) {
            // внешняя точка
            int x2 = (int) (radius * Math.cos(start + (step*i)));
            int y2 = (int) (radius * Math.sin(start + (step*i)));
            // внутренняя левая точка
            int x1 = (int) ((radius/2) * Math.cos((step*i) - (step/2) + start));
            int y1 = (int) ((radius/2) * Math.sin((step*i) - (step/2) + start));
            // внутренняя правая точка
            int x3 = (int) ((radius/2) * Math.cos((step*i) + (step/2) + start));
            int y3 = (int) ((radius/2) * Math.sin((step*i) + (step/2) + start));
            g.fillTriangle(x1+cx, y1+cy, x2+cx, y2+cy, x3+cx, y3+cy);
        }
        g.fillArc(cx-(radius/2), cy-(radius/2), radius, radius, 0, 360);
    }

}
