final class UploadTask implements Runnable {

	private final ScoreStore store;

	UploadTask(final ScoreStore store) {
		this.store = store;
	}

	/**
	 * Any exception sets uploadState to -1. On success, the stored score is cleared and
	 * pointsValue set to -1 before uploadState becomes 10, so the canvas only sees a finished
	 * result. The last character of responseBody is dropped before parsing.
	 */
	public void run() {
		final HttpRequest request = new HttpRequest(0);
		try {
			final HttpFetcher fetcher = new HttpFetcher();
			
			request.setUrl("203.0.113.27/gamepoints/ups?"+store.data.toString());
			
			request.nextUrlStart = "{";
			request.nextUrlEnd = "}";
			fetcher.fetch(request);
			store.data.responseFields = ScoreStore.parseResponseOf(this.store,request.responseBody.substring(0,request.responseBody.length()-1));
			store.resetScore();
			store.data.pointsValue=-1;
			this.store.uploadState=10;

		} catch (Exception e) {
			this.store.uploadState=-1;
			e.printStackTrace();
		}

	}

}
