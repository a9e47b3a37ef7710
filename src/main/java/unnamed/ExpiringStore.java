package unnamed;

import java.util.Enumeration;

/**
 * Abstract storage class providing access to items by id, with optional expiration.
 */
public abstract class ExpiringStore implements Session {
	private int capacity;
	
	public boolean enabled = true;
	
	public ExpiringStore(int capacity) {
		this.capacity = capacity;
	}

	public abstract int getUsedSize();

	/**
	 * Gets all stored items (expired or not).
	 */
	public abstract Enumeration getItems();
	
	public abstract boolean contains(String itemId) throws AppException;
	
	public abstract void open() throws AppException;
	
	public final void setConnected(boolean connected) throws AppException {
		enabled = connected;
		if(!connected)
			open();
	}

	public final boolean isConnected() {
		return enabled;
	}

	public void disconnect() {
		try {
			expireItems(true);
		} catch(AppException _ex) {
			Log.logException(_ex);
		}
	}

	/**
	 * Checks for available space before saving the message to the store.
	 */
	public final void reclaimSpace(InfoContainer item) throws AppException {
		expireItems(false);
		int free = capacity - getUsedSize();
		item.updateTimestamp();
		
		if(item.byteCount > free) {
			int ctr = 0;
			Enumeration records = getItems();
			int wanted = item.byteCount - free;
			while(records.hasMoreElements()) {
				InfoContainer object = (InfoContainer)records.nextElement();
				if(!object.isExpired()) {
					ctr += object.byteCount;
					new StringBuffer().append("reclaiming space by freeing ")
						.append(object.getId()).toString();
					contains(object.getId());
				}
				if(ctr >= wanted)
					break;
			}
		}
	}
	
	public static boolean isExpired(InfoContainer item, boolean includePersistent) {
		long now = System.currentTimeMillis();
		if(item.getExpiry() == -2) { // session item
			if(includePersistent) {
				new StringBuffer().append("expired (session): ").append(item.getId()).toString();
				return true;
			} else
				return false;
		} else {
			if(item.timestamp + item.getExpiry() <= now) {
				new StringBuffer().append("expired: ").append(item.getId()).toString();
				return true;
			} else
				return false;
		}
	}
	
	private void expireItems(boolean freeSession) throws AppException {
		Enumeration records = getItems();
		while(records.hasMoreElements()) {
			InfoContainer item = (InfoContainer)records.nextElement();
			if(item.isExpired())
				continue;
			if(isExpired(item, freeSession)) {
				contains(item.getId());
			}
		}
	}
}
