/**
 * Holds a rectangle's position and size; the particle system argument is not stored.
 */
public final class Bounds {
        
    int x, y;
    int width, height;

    public Bounds(ParticleSystem system, int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
