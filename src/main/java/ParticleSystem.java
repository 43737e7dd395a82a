/*
 * Base for particle effects. Subclasses supply creation, per-frame movement and drawing. Each
 * render call runs update, then draw clipped to the system's bounds.
 */
import javax.microedition.lcdui.Graphics;

/** 
 * Базовая система частиц.
 */
public abstract class ParticleSystem {

    protected Particle[] particles;
    protected Bounds bounds;
    
    public ParticleSystem(int x, int y, int width, int height, int count) {
        // The x and y arguments are not used, so bounds start at 0,0 and span the given size.
        bounds = new Bounds(this, 0, 0, width, height);
        particles = new Particle[count];
    }
    
    public final void render(Graphics g) {
        update();
        
        g.clipRect(bounds.x, bounds.y, bounds.width, bounds.height);
        
        draw(g);
    }

    protected final Particle spawn() {
        return createParticle();
    }

    protected abstract Particle createParticle();
    protected abstract void update();
    protected abstract void draw(Graphics g);
    
}
