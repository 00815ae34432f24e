package receiver.Bean;

/**
 * Common base of the request beans. It has no accessors, so it adds no key to the encoded JSON.
 */
public class Bean {
}
