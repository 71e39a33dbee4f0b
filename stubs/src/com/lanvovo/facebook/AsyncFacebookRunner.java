// Stand-in for the Facebook Android SDK's AsyncFacebookRunner: runs a Graph request on a
// background thread and hands the response to the listener on that thread.
package com.lanvovo.facebook;

public class AsyncFacebookRunner {

	/**
	 * Only onComplete here; the SDK's listener also has error callbacks.
	 */
	public interface RequestListener {
		public void onComplete(String response, Object state);
	}

	private final Facebook fb;

	public AsyncFacebookRunner(Facebook fb) {
		this.fb = fb;
	}

	public void request(final String graphPath, final RequestListener listener) {
		new Thread() {
			public void run() {
				listener.onComplete(fb.request(graphPath), null);
			}
		}.start();
	}
}
