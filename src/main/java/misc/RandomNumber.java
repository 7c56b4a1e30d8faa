package misc;

import java.util.Random;

public class RandomNumber {

    /** A random integer from min to max, both included. */
    public static int RandomInt (int min, int max) {
        return new Random().nextInt(max - min + 1) + min;
    }
}
