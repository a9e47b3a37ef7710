/*
 * Provides an abstract size-bounded store: subclasses list, remove and clear items and report
 * their used size. This class adds enabling, expiry and eviction. reclaimSpace first drops expired
 * items, then removes non-permanent ones in enumeration order until the incoming item fits. close
 * also purges session-only items.
 */
package unnamed;

import java.util.Enumeration;

/**
 * Abstract storage class providing access to items by id, with optional expiration.
 */
public abstract class ExpiringStore implements Session {
	/**
	 * Is measured in the same units as item byteCount and getUsedSize.
	 */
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
	
	public abstract boolean remove(String itemId) throws AppException;
	
	public abstract void clear() throws AppException;
	
	/**
	 * Disabling the store clears every item in it.
	 */
	public final void setEnabled(boolean enabled) throws AppException {
		this.enabled = enabled;
		if(!enabled)
			clear();
	}

	public final boolean isEnabled() {
		return enabled;
	}

	public void close() {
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
		
		// Take capacity 1000, used 900 and an item of 250: free is 100 and wanted is 150. Entries
		// are removed until at least 150 is freed, permanent ones are skipped, and the item is not
		// rejected if too little is freed.
		if(item.byteCount > free) {
			int freed = 0;
			Enumeration records = getItems();
			int wanted = item.byteCount - free;
			while(records.hasMoreElements()) {
				InfoContainer entry = (InfoContainer)records.nextElement();
				if(!entry.isPermanent()) {
					freed += entry.byteCount;
					new StringBuffer().append("reclaiming space by freeing ")
						.append(entry.getId()).toString();
					remove(entry.getId());
				}
				if(freed >= wanted)
					break;
			}
		}
	}
	
	public static boolean isExpired(InfoContainer item, boolean includeSession) {
		long now = System.currentTimeMillis();
		// An expiry of -2 marks a session item, which expires only when includeSession is true;
		// other items expire once timestamp plus expiry reaches the current time.
		if(item.getExpiry() == -2) { // session item
			if(includeSession) {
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
			if(item.isPermanent())
				continue;
			if(isExpired(item, freeSession)) {
				remove(item.getId());
			}
		}
	}
}
