package misc;

/**
 * The server's "mask" of a taxi: the low byte is the taxi's state (0 = free, anything else =
 * occupied); higher bits are left for the vehicle type.
 */
public class VehtypeMask {

    public static Integer parseState (Integer mask) {
        return mask & 0xFF;
    }
}
