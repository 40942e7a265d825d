/*
 * Holds a functional shape for work whose run may throw any exception.
 */
package eu.prideno.common.files;

public class RepeatableActionUtils {

	public interface RuntimeRunnable {
		void run() throws Exception;
	}
}
