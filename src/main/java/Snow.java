/*
 * Simulates snowflakes in a pseudo-3D field. Each flake keeps world x, y and a depth, and its
 * screen position is world position divided by depth, so a larger depth means a smaller, darker
 * and farther flake. Fall speed and wind angle are static, so one call from the canvas affects
 * every Snow instance. The constructor fills the array through spawn, update moves and recycles
 * each flake every frame, and draw paints them as shaded discs.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Система частиц - снежинок.
 */
public final class Snow extends ParticleSystem { 
    
    private int maxDepth = 15;
    private static int fallSpeed;
    private static float windRad;

    public Snow(int width, int height, int particleCount) {
        super(0, 0, width, height, particleCount);
        // maxDepth scales with screen width. At width 240 it is 16, which sets both the largest
        // flake size and the integer shading step 128/maxDepth.
        maxDepth = width/15;
        for(int i = 0; i < particles.length; i++) {
            particles[i] = spawn();
        }
    }
    
    public static void setFallSpeed(int speed) {
        fallSpeed = speed;
    }
    
    public static void setWindAngle(int angle) {
        windRad = (float)Math.toRadians(angle);
    }
    
    /**
     * Функция создания новой снежинки.
     */
    protected final Particle createParticle() {
        Particle p = new Particle(this);
        // The world range is the screen range scaled by depth, so after division the flake can
        // land anywhere on screen. For example, width 240 and depth 4 draw x from 0 to 960, which
        // gives screen x 0 to 240.
        p.depth = Utils.randomFloat(1, maxDepth);
        int startx = (int)(bounds.x/p.depth);
        int starty = (int)(bounds.y/p.depth);
        int endx = (int)(bounds.width*p.depth);
        int endy = (int) (bounds.height*p.depth);
        
        p.x = Utils.randomFloat(startx, endx);
        p.y = Utils.randomFloat(starty, endy); 

        return p;
    }
    
    /**
     * Функция, обновляющая частицы.
     */
    protected final void update() {
        int m = particles.length;
        for (int i = 0; i < m; i++) {
            // Wind moves x by 2*cos and depth by 0.01*sin of the angle. An angle of 90 degrees
            // slowly pushes flakes away and 270 pulls them nearer, while y gains the fall speed
            // plus a constant 0.981 each frame.
            particles[i].x += 2*Math.cos(windRad);

            particles[i].depth += 0.01f * Math.sin(windRad);
            
            particles[i].y = particles[i].y + fallSpeed + 0.981f; // + gravity

            // A depth leaving the range 0.5 to maxDepth recycles the flake at the opposite end. A
            // flake that comes too near returns at the far plane just above the top; one that goes
            // too far returns at the near plane just past the right edge.
            if (particles[i].depth < 0.5f) {
                // If we've receded too far, set it think we are farther forward.
                particles[i].depth = maxDepth;
                particles[i].x = Utils.randomFloat(
                        (int) (bounds.x / particles[i].depth),
                        (int) (bounds.height * particles[i].depth)
                );
                particles[i].y = bounds.y - Utils.randomFloat(0, 10);
            } else if (particles[i].depth > maxDepth) {
                // If we've come too far forward, set us to be back receded.
                particles[i].x = bounds.width + Utils.randomFloat(0, 10);
                particles[i].y = Utils.randomFloat(
                        (int) (bounds.y / particles[i].depth),
                        (int) (bounds.width * particles[i].depth)
                );
                particles[i].depth = 0.5f;
            }
            
            int currentx = (int) (particles[i].x / particles[i].depth);
            int currenty = (int) (particles[i].y / particles[i].depth);
            
            int startx = (int) (bounds.x / particles[i].depth);
            int starty = (int) (bounds.y / particles[i].depth);
            int endx = (int) (bounds.width * particles[i].depth);
            
            // Truncation gives -2 to 2. The value is nonzero only when the cosine is at least 0.5
            // in size, that is, within 60 degrees of 0 or 180.
            int wind = (int)(2*Math.cos(windRad));
            
            // The ground line rises with depth. A flake lands once screen y passes height minus a
            // third of the height scaled by depth/maxDepth: at maxDepth that is two thirds down,
            // near depth 1 almost the bottom. A landed flake restarts just above the top, its x
            // range widened by wind*10 toward the side the wind blows from.
            if (currenty > (int)(bounds.height - ((particles[i].depth*bounds.height/3.0f)/maxDepth))) {
                if (wind > 0) {
                    particles[i].x = Utils.randomFloat(startx-wind*10, endx);
                } else if (wind < 0) {
                    particles[i].x = Utils.randomFloat(startx, endx-wind*10);
                } else {
                    particles[i].x = Utils.randomFloat(startx, endx);
                }
                particles[i].y = starty - Utils.randomFloat(0, 10);
            } else {
                // A flake past the right end wraps to the left only while the wind blows right.
                // One left of the start reappears just past the right end at a new height.
                if (particles[i].x > endx) {
                    // Если снежинка находится справа и ветер дует вправо
                    if (wind > 0) 
                        particles[i].x = startx - Utils.randomFloat(0, 10);
                } else if (currentx < startx) {
                    particles[i].x = endx + Utils.randomFloat(0, 10);
                    particles[i].y = Utils.randomFloat(
                            (int) (bounds.y / particles[i].depth),
                            (int) (bounds.width * particles[i].depth)
                    );
                }
            }
        }        
    }
    
    /**
     * Отображает частицы.
     */
    protected final void draw(Graphics g) {
        int m = particles.length;
        for (int i=0; i < m; i++) {
            if (particles[i].depth < 0.5f) continue;
            // Nearer flakes are brighter. With maxDepth 16 the step is 8, so depth 8 gives gray
            // 255-64=191.
            g.setColor(Utils.gray(255 - (int)(particles[i].depth * (128/maxDepth))));
            
            int centerx = (int) (particles[i].x / particles[i].depth);
            int centery = (int) (particles[i].y / particles[i].depth);
            // Size is maxDepth/depth, so depth 8 of 16 gives 2 pixels. Anything below 2 is drawn
            // as a one-pixel line.
            int size = (int) (maxDepth / particles[i].depth);
            if (size < 2) {
		g.drawLine(centerx, centery, centerx, centery);
            } else {
                int baseColor = g.getColor();
                // Larger flakes are drawn as size/2 concentric discs, each 2 pixels narrower, with
                // (size/2-rs)*2 subtracted as gray. Size 6 gives diameters 6, 4 and 2, darkened by
                // 6, 4 and 2, so the centre keeps the most of the base color.
                for (int rs = 0; rs < size/2; rs++) {
                    g.setColor(baseColor - Utils.gray((size/2-rs)<<1));
                    g.fillArc(centerx-(size-(rs<<1))/2, centery-(size-(rs<<1))/2, size-(rs<<1), size-(rs<<1), 0, 360);
                }
            }
        }
    }
}
