/*
 * Holds a half-open block [current, end) of sequence numbers; current equal to end, including the
 * initial -1/-1, means empty. The updating flag marks a refill in progress: beginUpdate empties
 * the block and sets the flag, doUpdate loads values only while it is set, and endUpdate clears
 * it. Methods are unsynchronized, so OrderCodeBean.getSeq locks on the range while taking numbers.
 */
package com.fensaro.jf.uuid;

import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Represent a range section.
 *
 */
public class Range {
	private long current;
	private long end;
	private AtomicBoolean updating = new AtomicBoolean(false);
	
	public Range() {
		this.end = -1;
		this.current = -1;
	}
	
	public boolean isUpdating() {
		return this.updating.get();
	}
	
	public void beginUpdate() {
		this.end = -1;
		this.current = -1;
		if (!this.updating.compareAndSet(false, true)) {
			throw new ConcurrentModificationException();
		}
	}
	
	public void endUpdate() {
		if (!this.updating.compareAndSet(true, false)) {
			throw new ConcurrentModificationException();
		}
	}
	
	public void doUpdate(long begin, long end) {
		this.current = begin;
		this.end = end;
		if (!isUpdating()) {
			throw new ConcurrentModificationException();
		}
	}
	
	public long getCurrent() {
		if (this.current == this.end) {
			return -1;
		} else {
			return this.current++;
		}
	}
}
