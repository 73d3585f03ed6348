// Stand-in for kotlinx.coroutines' buffered channel as the compiled receive loop drives it: senders and
// receivers claim numbered cells; a receiver that finds its cell empty parks a waiter there, which the
// matching send resumes; close resumes parked receivers with the close cause.
package y6;

import results.ResultUtils;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import kotlinx.coroutines.channels.ClosedReceiveChannelException;
import w6.Waiter;

public class c_2 {
    public volatile long senders;
    public volatile long receivers;
    public volatile k head = new k(0, null);
    private volatile boolean closed;
    private Throwable closeCause;

    public static final AtomicLongFieldUpdater<c_2> g = AtomicLongFieldUpdater.newUpdater(c_2.class, "senders");
    public static final AtomicLongFieldUpdater<c_2> h = AtomicLongFieldUpdater.newUpdater(c_2.class, "receivers");
    public static final AtomicReferenceFieldUpdater<c_2, k> l =
            AtomicReferenceFieldUpdater.newUpdater(c_2.class, k.class, "head");

    public void send(Object element) {
        Object waiter;
        synchronized (this) {
            // Throws IllegalStateException wrapping the cause here; kotlinx.coroutines throws the
            // close cause itself, or ClosedSendChannelException when there is none.
            if (closed) throw new IllegalStateException("Channel was closed", closeCause);
            long position = senders;
            k segment = m(position / e_2.b, head);
            int index = (int) (position % e_2.b);
            senders = position + 1;
            waiter = segment.cells[index];
            segment.cells[index] = waiter instanceof Waiter ? e_2.DONE : element;
        }
        if (waiter instanceof Waiter) ((Waiter) waiter).f(element, null);
    }

    /**
     * Returns nothing here; kotlinx.coroutines' close returns false when the channel was already
     * closed.
     */
    public void close(Throwable cause) {
        java.util.List<Waiter> parked = new java.util.ArrayList<>();
        synchronized (this) {
            if (closed) return;
            closed = true;
            closeCause = cause;
            for (k segment = head; segment != null; segment = segment.next) {
                for (int i = 0; i < e_2.b; i++) {
                    if (segment.cells[i] instanceof Waiter) {
                        parked.add((Waiter) segment.cells[i]);
                        segment.cells[i] = e_2.DONE;
                    }
                }
            }
        }
        for (Waiter w : parked) w.resumeWith(ResultUtils.createFailure(o()));
    }

    /** Closed for receiving: closed, and every element sent has had its cell claimed. */
    public boolean s(long sendersValue, boolean receiver) {
        return closed && receivers >= sendersValue;
    }

    /** The segment numbered id, created as needed. */
    public synchronized k m(long id, k start) {
        k segment = start.c <= id ? start : head;
        while (segment.c < id) {
            if (segment.next == null) segment.next = new k(segment.c + 1, segment);
            segment = segment.next;
        }
        return segment;
    }

    /** Takes the cell's element, or parks the waiter there, or says why neither was possible. */
    public synchronized Object A(k segment, int index, long position, Object waiter) {
        Object cell = segment.cells[index];
        if (cell != null && cell != e_2.DONE && !(cell instanceof Waiter)) {
            segment.cells[index] = e_2.DONE;
            return cell;
        }
        if (cell == null && position >= senders && !closed) {
            if (waiter == null) return e_2.n;
            segment.cells[index] = waiter;
            return e_2.m;
        }
        return e_2.o;
    }

    public synchronized Throwable o() {
        return closeCause != null ? closeCause : new ClosedReceiveChannelException("Channel was closed");
    }

    public long q() {
        return senders;
    }
}
