/*
 * Receives the start and end positions when a dragged row is dropped.
 */
package wan.util.showtime;

public interface DropListener {
	void onDrop(int from, int to);
}
