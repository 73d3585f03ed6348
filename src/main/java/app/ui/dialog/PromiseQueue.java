/*
 * Raw Vector used as the FIFO of promises that DialogManager.drainPromises resolves from index 0.
 */
package app.ui.dialog;

import java.util.Vector;

public final class PromiseQueue extends Vector {}
