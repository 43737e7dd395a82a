/**
 * Класс, представляющий из себя частицу.
 */
public final class Particle {

	/**
	 * x and y are in depth-scaled space; on screen the flake sits at x/depth, y/depth.
	 */
	float x, y, depth;
        
    protected Particle(ParticleSystem aSystem) { }
}
