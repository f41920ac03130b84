final class UploadTask implements Runnable {

	private final ScoreStore store;

	UploadTask(final ScoreStore store) {
		this.store = store;
	}

	/**
	 * Any exception sets uploadState to -1. On success, the stored score is cleared and
	 * pointsValue set to -1 before uploadState becomes 10, so the canvas only sees a finished
	 * result. The last character of rawQuery is dropped before parsing.
	 */
	public void run() {
		final HttpRequest feed = new HttpRequest(0);
		try {
			final HttpFetcher hc = new HttpFetcher();
			
			feed.setUrl("203.0.113.27/gamepoints/ups?"+store.data.toString());
			
			feed.response = "{";
			feed.requestBody = "}";
			hc.fetch(feed);
			store.data.extraParams = ScoreStore.parseResponseOf(this.store,feed.rawQuery.substring(0,feed.rawQuery.length()-1));
			store.resetScore();
			store.data.pointsValue=-1;
			this.store.uploadState=10;

		} catch (Exception e) {
			this.store.uploadState=-1;
			e.printStackTrace();
		}

	}

}
