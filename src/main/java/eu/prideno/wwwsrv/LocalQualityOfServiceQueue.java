package eu.prideno.wwwsrv;

import eu.prideno.common.logging.Log;

import java.util.Deque;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Per-key admission gate. It limits concurrent holders of each key and, unless overridden, the
 * entries per key inside entryTimeoutMs. Entries live in both the map and a newest-first deque,
 * and are evicted from the tail.
 */
public class LocalQualityOfServiceQueue {
	private static Object qos;
	private final Deque<Entry> queue = new LinkedList<>();
	private final Map<String, Entry> map = new TreeMap<>();
	private final Object lock = new Object();

	private final int entryTimeoutMs;
	private final int entryRetriesAllowed;
	private final int maxEntries;
	private final int maxSimultaneousEntries;

	/**
	 * 
	 * @param entryTimeoutMs         time window in which retries are counted; entries idle for longer are dropped
	 * @param entryRetriesAllowed    how many retries allowed in given timeout measure
	 * @param maxEntries             maximal number of entries allowed, new entries will remove the oldest ones (FIFO)
	 * @param maxSimultaneousEntries how many concurrent entries allowed at given time
	 */
	public LocalQualityOfServiceQueue(int entryTimeoutMs, int entryRetriesAllowed, int maxEntries,
			int maxSimultaneousEntries) {
		this.entryTimeoutMs = entryTimeoutMs;
		this.entryRetriesAllowed = entryRetriesAllowed;
		this.maxEntries = maxEntries;
		this.maxSimultaneousEntries = maxSimultaneousEntries;
	}
	
	private class Entry {
		final String key;			//key value of entry
		Deque<Long> retryTimes = new LinkedList<>();	//last retry timestamps in millis
		long lastAction;			//timestamp of last action on this entry in millis
		volatile long runningThreads;

		public Entry(String key, long timeCreated) {
			this.key = key;
			lastAction = timeCreated;
		}
	}
	
	public class EntryLock implements AutoCloseable{
		private final Entry entry;

		private EntryLock(Entry entry) {
			this.entry = entry;
		}

		@Override
		public void close() {
			// The decrement never takes the count below zero, even if close is called more than
			// once.
			synchronized (entry) {
				if (entry.runningThreads > 0)
					entry.runningThreads--;
			}
		}
		
	}
	
	public class QOSDenialException extends ErrorResult {
		public QOSDenialException(){
			super(503,"QOS gate rejected this connection");
		}
	}

	public class QOSSimultaneousEntriesException extends QOSDenialException {
		public QOSSimultaneousEntriesException() {
			super();
		}
	}

	public class QOSTimeCongestionException extends QOSDenialException {

		public QOSTimeCongestionException() {
			super();
		}
	}

	/**
	 * Returns a lock to close when the work ends. Throws a QOSDenialException subtype (503) on
	 * rejection. With entryTimeoutMs 2000 and now 10000, timestamps before 8000 count as expired.
	 */
	public EntryLock tryEnter(String key, boolean overrideTimeoutRequirement) {
		final long now = System.currentTimeMillis();
		final long removeBefore = now - entryTimeoutMs;

		Entry entry = getOrCreateEntry(key, now, removeBefore);

		return entryTryEnter(entry, now, removeBefore, overrideTimeoutRequirement);
	}


	public static void main(String[] args) throws InterruptedException {
		LocalQualityOfServiceQueue qos = new LocalQualityOfServiceQueue(2, 2, 2000, 900);

		int aSuccess = 0;
		int aFail = 0;
		
		long start = System.currentTimeMillis(); 
		
		for(int i=0; i<100000; i++){
			for(int j=0; j<1000; j++){
				try {
					EntryLock lock = qos.tryEnter("a" + j, false);
					lock.close();
					aSuccess++;
				} catch (Exception ex) {
					aFail++;
				}
			}
		}

		System.out.println("Done in " + (System.currentTimeMillis()-start) + " ms");
		System.out.println("successes: " + aSuccess);
		System.out.println("fails: " + aFail);
	}
	
	@FunctionalInterface
	public interface QOSRunnable{
		void run() throws Exception;
	}

	@FunctionalInterface
	public interface QOSCallable<T>{
		T call() throws Exception;
	}

	public void execute(String key, boolean overrideTimeoutRequirement, QOSRunnable runnable) throws Exception {
		// try-with-resources releases the slot even if the task throws. A rejection throws before
		// the task runs.
		try(EntryLock el = tryEnter(key, overrideTimeoutRequirement)){
			runnable.run();
		}
	}

	public <T> T execute(String key, boolean overrideTimeoutRequirement, QOSCallable<T> callable) throws Exception {
		try(EntryLock el = tryEnter(key, overrideTimeoutRequirement)){
			return callable.call();
		}
	}
	
	private EntryLock entryTryEnter(Entry entry, long time, long removeBefore, boolean overrideTimeoutRequirement) {
		// Locking on the entry lets different keys proceed in parallel. The global lock is held
		// only in getOrCreateEntry.
		synchronized (entry) {
			// check how many simultaneous threads with this entry
			if (entry.runningThreads >= maxSimultaneousEntries) {
				Log.info("QOS rejecting entry " + entry.key + " due to simultaneous execution cap");
				throw new QOSSimultaneousEntriesException();
			}

			// The override skips the retry window: no timestamp is recorded and lastAction is not
			// refreshed. The concurrency cap still applies.
			if(overrideTimeoutRequirement) {
				entry.runningThreads++;
				return new EntryLock(entry);
			}
			
			entry.lastAction = time;

			// prepare list for retries
			Deque<Long> retryTimes = entry.retryTimes;
			if (retryTimes == null)
				retryTimes = new LinkedList<>();

			// cleanup retry list
			Long retryTime = retryTimes.peekLast();
			// Timestamps are newest first, so expired ones are trimmed from the tail until the
			// oldest is inside the window.
			while (retryTime != null && retryTime < removeBefore) {
				retryTimes.removeLast();
				retryTime = retryTimes.peekLast();
			}

			// check if some entries available
			if (retryTimes.size() >= entryRetriesAllowed) {
				Log.info("QOS rejecting entry " + entry.key + " due to time congestion");
				throw new QOSTimeCongestionException();
			}

			// everything OK - add timestamp (newest first, oldest last)
			retryTimes.addFirst(time);
			entry.runningThreads++;

			// return entry lock
			return new EntryLock(entry);
		}
	}

	private Entry getOrCreateEntry(String key, long time, long removeItemsBefore) {
		Entry entry;

		synchronized(lock) {
			// try to read entry
			entry = map.computeIfAbsent(key, 
				k -> {
					Entry e = new Entry(k, time);
					// Entries join at the head and never move, so the queue is ordered by creation
					// time, not by lastAction.
					queue.addFirst(e);
					return e;
				}
			);

			// remove too old entries from queue
			{
				Entry lastEntry = queue.peekLast();
				// Eviction stops at the first tail entry that is recent or in use, even if older
				// idle entries lie behind it.
				while (lastEntry != null && lastEntry.lastAction < removeItemsBefore && lastEntry.runningThreads == 0) {
					internalRemoveLastEntry();
					lastEntry = queue.peekLast();
				}

				// remove if maximal amount reached
				if (queue.size() > maxEntries && queue.peekLast().runningThreads == 0)
					internalRemoveLastEntry();

			}
		}

		return entry;
	}

	private void internalRemoveLastEntry() {
		map.remove(queue.removeLast().key);
	}
	
	/**
	 * Existing locks on a removed entry still release it. The next tryEnter for the key starts a
	 * fresh entry.
	 */
	public void remove(String key) {
		synchronized (lock) {
			final Entry entry = map.remove(key);
			if(entry != null){
				queue.remove(entry);
			}
		}
	}

	public int size() {
		int size;
		synchronized (lock) {
			size = queue.size();
		}
		return size;
	}
}
