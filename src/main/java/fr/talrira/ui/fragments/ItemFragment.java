/*
 * Base fragment that holds a detailed item and an optional parent item in final fields written
 * only by reflection, plus an options-locked flag reported to one listener. setItem fills the
 * fields for a new fragment. onSaveInstanceState writes each object as a Bundle into a Parcel,
 * gzips the marshalled bytes with Okio and stores them under ITEM and PARENT. onCreate reverses
 * that before calling super. Every setter acts only while mItem is null, so the item is set once
 * per instance and not replaced.
 */
package fr.talrira.ui.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;

import fr.talrira.core.Bundleable;
import fr.talrira.core.types.Item;

import java.io.IOException;
import java.lang.reflect.Field;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.GzipSink;
import okio.GzipSource;
import okio.Okio;

public abstract class ItemFragment<T extends Item.Detailed> extends Fragment {
	
	/**
	 * Holds one listener; a new call replaces it, and null stops notifications.
	 */
	private OnOptionsLockedListener mListener = null;
	private boolean mOptionsLocked = false;
	private Uri mUri = null;
	/**
	 * Declared final with null, but assigned through reflection in setItemFinalMember and
	 * setFinalMembers; subclasses read it directly.
	 */
	protected final T mItem = null;
	protected final Item.Detailed mParent = null;
	
	public void setOnOptionsLockedListener(OnOptionsLockedListener listener) {
		mListener = listener;
	}
	
	private void onOptionsLocked() {
		if (mListener != null) mListener.onOptionsLocked();
	}
	
	private void onOptionsUnlocked() {
		if (mListener != null) mListener.onOptionsUnlocked();
	}
	
	/**
	 * Notifies the listener on every call, even when the value does not change.
	 */
	public void setOptionsLocked(boolean locked) {
		mOptionsLocked = locked;
		if (locked) {
			onOptionsLocked();
		} else {
			onOptionsUnlocked();
		}
	}
	
	public boolean areOptionsLocked() {
		return mOptionsLocked;
	}
	
	/**
	 * The parent is set first because both helpers return early once mItem is non-null; setting
	 * the item first would leave the parent unset.
	 */
	public final void setItem(T item, Item.Detailed parent) {
		setParentFinalMember(parent);
		setItemFinalMember(item);
	}
	
	public T getItem() {
		return mItem;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		
		Parcel parcel = Parcel.obtain();
		
		try {
			
			// mItem must be set by now; the item goes through a Bundle in a Parcel so that
			// marshall can produce the bytes to compress.
			parcel.writeBundle(mItem.toBundle());
			
			byte[] bytes = parcel.marshall();
			
			Buffer buffer = new Buffer();
			BufferedSink sink = Okio.buffer(new GzipSink(buffer));
			sink.write(bytes);
			// Closing the gzip sink flushes the compressed data and trailer into buffer, so the
			// bytes are read only after close.
			sink.close();
			bytes = buffer.readByteArray();
			
			outState.putByteArray("ITEM", bytes);
			
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			// recycle runs on success and on failure, returning the Parcel to the pool.
			parcel.recycle();
		}
		
		if (mUri != null) {
			outState.putParcelable("REDIRECT_URI", mUri);
		}
		
		// PARENT is written only when a parent exists; on restore, a missing key means no parent.
		if (mParent != null) {
			
			parcel = Parcel.obtain();
			
			try {
				
				parcel.writeBundle(mParent.toBundle());
				
				byte[] bytes = parcel.marshall();
				
				Buffer buffer = new Buffer();
				BufferedSink sink = Okio.buffer(new GzipSink(buffer));
				sink.write(bytes);
				sink.close();
				bytes = buffer.readByteArray();
				
				outState.putByteArray("PARENT", bytes);
				
			} catch (IOException e) {
				throw new RuntimeException(e);
			} finally {
				parcel.recycle();
			}
			
		}
		
		outState.putBoolean("OPTIONS_LOCKED", mOptionsLocked);
		
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Restored before super.onCreate, so a subclass that calls super first sees mItem and
		// mParent already set; restoring the locked flag here does not notify the listener.
		setFinalMembers(savedInstanceState);
		if (savedInstanceState != null) {
			mOptionsLocked = savedInstanceState.getBoolean("OPTIONS_LOCKED", false);
			mUri = savedInstanceState.getParcelable("REDIRECT_URI");
		}
		super.onCreate(savedInstanceState);
	}
	
	private void setFinalMembers(Bundle bundle) {
		// A fragment that already got its item through setItem skips restoring; otherwise the
		// bundle is expected to hold ITEM, which onSaveInstanceState always writes.
		if (mItem == null) {
			Parcel parcel = Parcel.obtain();
			try {
				byte[] bytes = bundle.getByteArray("ITEM");
				Buffer buffer = new Buffer();
				BufferedSource source = Okio.buffer(new GzipSource(buffer.write(bytes)));
				bytes = source.readByteArray();
				parcel.unmarshall(bytes, 0, bytes.length);
				// After unmarshall the read position sits at the end, so it is reset to 0 before
				// the Bundle is read back.
				parcel.setDataPosition(0);
				// The cast to T is unchecked, so the restored type is not verified here.
				T item = (T)Bundleable.Extractor.fromBundle(parcel.readBundle());
				try {
					Field field = ItemFragment.class.getDeclaredField("mItem");
					field.setAccessible(true);
					field.set(this, item);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			} finally {
				parcel.recycle();
			}
			byte[] bytes = bundle.getByteArray("PARENT");
			if (bytes != null) {
				Parcel parcel2 = Parcel.obtain();
				try {
					Buffer buffer = new Buffer();
					BufferedSource source = Okio.buffer(new GzipSource(buffer.write(bytes)));
					bytes = source.readByteArray();
					parcel2.unmarshall(bytes, 0, bytes.length);
					parcel2.setDataPosition(0);
					Bundle parentBundle = parcel2.readBundle();
					// An empty parent Bundle leaves mParent null; the finally block still recycles
					// parcel2 on this early return.
					if (parentBundle.size() == 0) return;
					try {
						Item.Detailed parent = (Item.Detailed)Bundleable.Extractor.fromBundle(parentBundle);
						Field field = ItemFragment.class.getDeclaredField("mParent");
						field.setAccessible(true);
						field.set(this, parent);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				} catch (IOException e) {
					throw new RuntimeException(e);
				} finally {
					parcel2.recycle();
				}
			}
		}
	}
	
	private void setItemFinalMember(T item) {
		if (mItem == null) {
			try {
				Field field = ItemFragment.class.getDeclaredField("mItem");
				field.setAccessible(true);
				field.set(this, item);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	private void setParentFinalMember(Item.Detailed parent) {
		// The check is on mItem, not mParent, so this works only before the item is set; setItem
		// relies on that order.
		if (mItem == null) {
			try {
				Field field = ItemFragment.class.getDeclaredField("mParent");
				field.setAccessible(true);
				field.set(this, parent);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	public interface OnOptionsLockedListener {
		
		void onOptionsLocked();
		
		void onOptionsUnlocked();
		
	}
	
}
