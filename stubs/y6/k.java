// Stand-in for kotlinx.coroutines' channel segment: a numbered run of cells.
package y6;

public final class k {
    public final long c;
    final Object[] cells = new Object[e_2.b];
    k next;
    k prev;

    k(long id, k prev) {
        this.c = id;
        this.prev = prev;
    }

    /** Unlinks the previous segment once this one is in use. */
    public void a() {
        prev = null;
    }
}
