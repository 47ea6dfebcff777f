package com.sytadex.warch;

/**
 * Ends a deletion that AudioCacheService handed to FileDeleteTask: a deleted file's entry goes
 * back to not downloaded and READY, and DELETED is sent; a file that stays sends an error.
 */
public class DeleteCallback {
	private final AudioCacheService service;
	private final String fileName;
	private final String filePath;

	public DeleteCallback(AudioCacheService service, String fileName, String filePath) {
		this.service = service;
		this.fileName = fileName;
		this.filePath = filePath;
	}

	void onDeleted(boolean deleted) {
		if (deleted) {
			service.setDownloaded(fileName, false);
			service.setStatus(fileName, CacheStatus.READY);
			service.broadcastDeleted(fileName, filePath);
		}
		else {
			service.broadcastErrorMessage(fileName, "Can't delete " + filePath);
		}
	}
}
