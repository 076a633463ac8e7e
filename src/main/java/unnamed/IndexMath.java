/*
 * Returns x minus one; zero throws NullPointerException via throw null.
 */
package unnamed;

public abstract class IndexMath {
    public static int decrementNonZero(int x) {
        if (x == 0) {
            throw null;
        }
        return x - 1;
    }
}
