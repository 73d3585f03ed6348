// Stand-in for kotlinx.coroutines' buffered-channel constants: segment size and cell markers.
package y6;

public final class e_2 {
    public static final int b = 32;
    /** The waiter was stored in the cell. */
    public static final Object m = new Object();
    /** The cell is empty and no waiter was given. */
    public static final Object n = new Object();
    /** The cell cannot be used. */
    public static final Object o = new Object();
    /** The cell's element was taken. */
    static final Object DONE = new Object();
}
