import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Класс, моделирующий утильные методы.
 */
public final class Utils {
    
    private static final Random random = new Random();
    
    /**
     * Возвращает оттенок серого цвета.
     */
    public static int gray(int value) {
        // Expects 0..255; the value is not masked, so anything larger spills into the neighbouring
        // channels. Alpha is always 0xFF.
        return 0xff000000 | (value<<16) | (value<<8) | value;
    }
    
    /**
     * Возвращает случайное число с плавающей точкой в
     * промежутке [min, max)
     * @param max максимальное значение
     * @return случайное число
     */
    public static float randomFloat(int min, int max) {
        // Needs max > min; nextInt throws IllegalArgumentException when max - min is 0 or less.
        // E.g. (-30, 30) yields [-30, 30).
        return random.nextInt(max-min) + min + random.nextFloat();
    }
    
    /**
     * Возвращает строку с форматированным текущим временем.
     * @return дата
     */
    public static String dateTime() {
        StringBuffer sb = new StringBuffer();
        Calendar cal = Calendar.getInstance();
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // Zero-pads to two digits.
        if (day <= 9) sb.append('0');
        sb.append(day).append('.');
        
        // Calendar.MONTH counts from 0.
        int month = cal.get(Calendar.MONTH) + 1;
        if (month <= 9) sb.append('0');
        sb.append(month).append('.');
        
        sb.append(cal.get(Calendar.YEAR)).append(' ');
        
        // On 1 January the date is cut down to its trailing space, and the greeting goes in front
        // of the time.
        if (sb.toString().startsWith("01.01")) {
            sb.delete(0, sb.length()-1);
            sb.append("С Новым Годом!!!! ");
        }
        
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        if (hour <= 9) sb.append('0');
        sb.append(hour).append(':');
        
        int minute = cal.get(Calendar.MINUTE);
        if (minute <= 9) sb.append('0');
        sb.append(minute).append(':');

        int second = cal.get(Calendar.SECOND);
        if (second <= 9) sb.append('0');
        sb.append(second);

        return sb.toString();
    }
    
    /**
     * Отсчет до Нового года.
     * @return при type == 0 заголовок вида "До Нового 2000 года: ",
     * иначе строка вида "10 мес 10 дн 10 ч 10 м 10 с ".
     * Если до Нового года больше 8 месяцев, то возвращает строку
     * "Еще куча времени!! =)".
     */
    public static String countdown(int type) {
        StringBuffer sb = new StringBuffer();
        Calendar cal = Calendar.getInstance();
        
        if (type == 0) {
            sb.append("До Нового ").append(cal.get(Calendar.YEAR)+1).append(" года: ");
            return sb.toString();
        }
        
        // Counts to the end of December; MONTH 0..2 gives 11..9 and returns the fixed message.
        // Every month is counted as 31 days, and zero parts are left out.
        int month = 11 - cal.get(Calendar.MONTH);
        if (month > 8) return "Еще куча времени!! =)";
        if (month != 0) sb.append(month).append(" мес ");
        
        int day = 31 - cal.get(Calendar.DAY_OF_MONTH);
        if (day != 0) sb.append(day).append(" дн ");
        
        int hour = 23 - cal.get(Calendar.HOUR_OF_DAY);
        if (hour != 0) sb.append(hour).append(" ч ");
        
        int minute = 59 - cal.get(Calendar.MINUTE);
        if (minute != 0) sb.append(minute).append(" м ");
        
        int second = 59 - cal.get(Calendar.SECOND);
        if (second != 0) sb.append(second).append(" с ");

        return sb.toString();
    }
    
    /**
     * Возвращает текущий час
     */
    public static int hour() {
        // 0..23, the index range of HOUR_COLORS.
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }
    
    /**
     * Рисует вертикальный градиент в заданой графике
     * @param g графика, в которой будет производится отрисовка
     * @param color1 начальный цвет (в 0xRRGGBB формате)
     * @param color2 конечный цвет (в 0xRRGGBB формате)
     * @param x координата вертикальной линии градиента
     * @param y координата горизонтальной линии градиента
     * @param w ширина градиента
     * @param h высота градиента
     */
    public static void drawGradient(Graphics g, int color1, int color2, int x, int y, int w, int h) {
        int x1 = x + w - 1;
        int y1 = y + h;
        
        int r = (color1 >> 16) & 0xFF;
        int gr = (color1 >> 8) & 0xFF;
        int b = color1 & 0xFF;
        
        // Channels are held in 16.16 fixed point so the per-row step can be fractional, e.g. red 0
        // to 0x67 over 214 rows steps 31543, about 0.48 per row.
        r <<= 16;
        gr <<= 16;
        b <<= 16;
        
        int rr = (((color2 >> 16) & 0xFF) << 16);
        int rgr = (((color2 >> 8) & 0xFF) << 16);
        int rb = ((color2 & 0xFF) << 16);
        
        rr -= r;
        rgr -= gr;
        rb -= b;
        
        // h must not be 0, or this throws ArithmeticException.
        rr /= h;
        rgr /= h;
        rb /= h;
        
        int tempr = r;
        int tempgr = gr;
        int tempb = b;

        Image img = Image.createImage(1, 1);
        Graphics imgG = img.getGraphics();
        for(; y<y1; y++) {
            // getDisplayColor gives the colour the device can actually show; the gap between
            // wanted and shown is carried into the next row, so rows dither around the true
            // gradient instead of all rounding the same way.
            int color = imgG.getDisplayColor(rgb(0, tempr >> 16, tempgr >> 16, tempb >> 16));
            
            int dr = r - (((color >> 16) & 0xFF) << 16);
            int dgr = gr - (((color >> 8) & 0xFF) << 16);
            int db = b - (((color) & 0xFF) << 16);
            
            int ddr = tempr + dr;
            int ddgr = tempgr + dgr;
            int ddb = tempb + db;
            
            // Carried error can push a channel outside 0..255, and rgb clamps it.
            g.setColor(rgb(0, ddr >> 16, ddgr >> 16, ddb >> 16));
            g.drawLine(0, y, x1, y);
            
            tempr = ddr + rr;
            tempgr = ddgr + rgr;
            tempb = ddb + rb;

            r += rr;
            gr += rgr;
            b += rb;
        }
    }
    
    /**
     * Генерирует цвет в 0x00RRGGBB формате.
     * @param a не используется
     * @param r красный канал (0..255)
     * @param g зеленый канал (0..255)
     * @param b синий канал (0..255)
     * @return цвет
     */
    private static int rgb(int a, int r, int g, int b) {
        // Each channel is clamped to 0..255; the result has a zero top byte.
        if (r < 0) {
            r = 0;
        } else if (r > 255) {
            r = 255;
        }
        if (g < 0) {
            g = 0;
        } else if (g > 255) {
            g = 255;
        }
        if (b < 0) {
            b = 0;
        } else if (b > 255) {
            b = 255;
        }
        return (r << 16)
                 | (g << 8)
                 | (b);
    }
}
