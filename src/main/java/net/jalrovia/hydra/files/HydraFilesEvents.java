/*
 * Callback base with empty defaults, so callers override only the event they need.
 */
package net.jalrovia.hydra.files;

public class HydraFilesEvents {
	public void onComplete( Boolean success ){}
	public void onRead( String content ){}
}
