/**
 * Indexed source of short samples; step is a stride that users may apply between indices.
 */
public abstract class Sampler {
    public int step = 1;

    public abstract short sampleAt(int offset, int index);

    public abstract int size();
}
