/*
 * A listener type that declares no callback methods.
 */
package wan.util.showtime;

public interface RemoveListener {
}
