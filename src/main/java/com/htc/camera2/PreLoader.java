/*
 * Warms up drawables, inflated layouts, view-stub contents and arbitrary objects on one background
 * thread so a caller can later take them ready-made. Each load method queues a task through
 * execute, and the task stores its result in a concurrent map keyed by a string or a resource id.
 * Each take method removes that entry, or builds the item itself on the calling thread when
 * nothing is waiting yet; it never waits for a pending load. shutdown clears any leftovers and
 * stops the executor, after which execute runs tasks directly on the caller's thread.
 */
package com.htc.camera2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Trace;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

public class PreLoader {

	public interface CreateObjectTask<T> { T createObject(); }

	/**
	 * Catches every Throwable so that a failing load is only logged. The item then stays missing,
	 * and the matching take method builds it on demand.
	 */
	abstract class LoadTask implements Runnable {
		@Override public void run() { try { load(); } catch (Throwable t) { LOG.E("PreLoader", "Fail to execute load task", t); } }
		abstract void load();
	}

	class ObjectTask<T> implements Runnable {
		ObjectTask(String key, CreateObjectTask<T> task) { this.key = key; this.task = task; }
		final String key;
		final CreateObjectTask<T> task;
		@Override public void run() {
			try {
				Trace.beginSection("Preload object " + key);
				// ConcurrentHashMap rejects null values, so a createObject returning null throws
				// here. That is caught and logged, and takeAny then yields null for the key.
				mLoadedObject.put(key, task.createObject());
				Trace.endSection();
			} catch (Throwable t) { LOG.E("PreLoader", "Fail to execute create object task", t); }
		}
	}

	PreLoader(Context context)
	{
		mResource = context.getResources();
		mLayoutInflater = LayoutInflater.from(context);
	}

	/**
	 * With a single worker, tasks run one at a time in submission order. That order is what lets
	 * the cleanup task from shutdown run after every earlier load.
	 */
	final ExecutorService mEs = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override public Thread newThread(Runnable r) { return new Thread(r, "PreLoader"); }
	});
	final Map<String, Object> mLoadedObject = new ConcurrentHashMap<String, Object>();
	final Map<Integer, Drawable> mLoadedDrawable = new ConcurrentHashMap<Integer, Drawable>();
	final Map<Integer, Pair<ViewStub, View>> mLoadedViewStub = new ConcurrentHashMap<Integer, Pair<ViewStub, View>>();
	/**
	 * Holds a queue per layout id because loadLayout can inflate several copies of the same
	 * layout.
	 */
	final Map<Integer, ConcurrentLinkedQueue<View>> mLoadedViewList = new ConcurrentHashMap<Integer, ConcurrentLinkedQueue<View>>();
	final Resources mResource;
	final LayoutInflater mLayoutInflater;

	public void execute(Runnable r) {
		try {
			mEs.execute(r);
		}
		catch (RejectedExecutionException ex) { // mEs may be shutdown, execute it now
			LOG.E("PreLoader", "Executor may be shutdown, run directly", ex);
			r.run();
		}
	}

	public <T> void loadAny(String key, CreateObjectTask<T> task) {
		execute(new ObjectTask<T>(key, task));
	}

	@SuppressWarnings("unchecked")
	public <T> T takeAny(String key) {
		// Removing the entry hands each preloaded object out at most once. The result is null if
		// the load has not finished, failed or was already taken.
		return (T)mLoadedObject.remove(key);
	}

	public void loadDrawables(final int[] resIds) {
		execute(new LoadTask() {
			@Override void load() {
				Trace.beginSection("Preload drawables " + resIds.length);
				Drawable d;
				for (int resId : resIds) {
					d = mResource.getDrawable(resId, null);
					mLoadedDrawable.put(resId, d);
				}
				Trace.endSection();
			}
		});
	}
	public Drawable takeDrawable(int resId) {
		// Removes the entry so the same preloaded Drawable is not returned twice. On a miss it
		// loads synchronously with no theme, like the preload does.
		Drawable d = mLoadedDrawable.remove(resId);
		if (d == null) {
			d = mResource.getDrawable(resId, null);
		}
		return d;
	}

	public void loadStubLayout(final ViewStub stub) {
		execute(new LoadTask() {
			@Override void load() {
				final int id = stub.getId();
				Trace.beginSection("Preload stub " + mResource.getResourceEntryName(id));
				// Inflates against the stub's parent only so layout params are generated;
				// attachToRoot is false, so nothing touches the view tree on the worker thread.
				View v = mLayoutInflater.inflate(stub.getLayoutResource(), (ViewGroup)stub.getParent(), false);
				// Applies the stub's inflated id to the new root, as ViewStub.inflate itself
				// would.
				if (stub.getInflatedId() != View.NO_ID) {
					v.setId(stub.getInflatedId());
				}
				// Keeps the stub with the view so takeStubLayout can find where in the parent to
				// put it.
				mLoadedViewStub.put(id, new Pair<ViewStub, View>(stub, v));
				Trace.endSection();
			}
		});
	}
	public View takeStubLayout(int stubId, View base) {
		Pair<ViewStub, View> v = mLoadedViewStub.remove(stubId);
		if (v == null) {
			// Fallback when nothing is preloaded: base must contain the stub, which is then
			// inflated normally on this thread.
			return ((ViewStub)base.findViewById(stubId)).inflate();
		}
		else {
			ViewStub stub = v.first;
			View view = v.second;

			// Swaps the stub for the preloaded view at the same child index, reusing the stub's
			// layout params when it has them.
			ViewGroup parent = (ViewGroup)stub.getParent();
			int index = parent.indexOfChild(stub);
			parent.removeViewInLayout(stub);
			ViewGroup.LayoutParams layoutParams = stub.getLayoutParams();
			if (layoutParams != null) {
				parent.addView(view, index, layoutParams);
			}
			else {
				parent.addView(view, index);
			}

			return view;
		}
	}

	public void loadLayout(final int resId, final int amount) {
		execute(new LoadTask() {
			@Override void load() {
				Trace.beginSection("Preload layout " + mResource.getResourceEntryName(resId) + " " + amount);
				// Reuses an existing queue, so repeated loads of one layout add to the same pool.
				ConcurrentLinkedQueue<View> queue = mLoadedViewList.get(resId);
				if (queue == null) {
					queue = new ConcurrentLinkedQueue<View>();
					mLoadedViewList.put(resId, queue);
				}

				View v;
				for(int i = 0; i < amount; i++) {
					// Inflated with no parent, so root layout params from the XML are not
					// generated.
					v = mLayoutInflater.inflate(resId, null);
					queue.add(v);
				}
				Trace.endSection();
			}
		});
	}
	public View takeLayout(int resId) {
		ConcurrentLinkedQueue<View> queue = mLoadedViewList.get(resId);
		if (queue != null) {
			View v = queue.poll();
			if (v != null) {
				// Drops a drained queue, so the map only lists layouts that still have views
				// waiting.
				if (queue.isEmpty()) {
					mLoadedViewList.remove(resId);
				}
				return v;
			}
		}

		return mLayoutInflater.inflate(resId, null);
	}

	volatile boolean mShutdown;
	/**
	 * The volatile flag turns repeated calls into no-ops. The cleanup task is queued before
	 * mEs.shutdown(), which still lets queued tasks finish, so cleanup runs after all pending
	 * loads.
	 */
	void shutdown() {
		if (!mShutdown) {
			mShutdown = true;
			execute(new Runnable() {
				@SuppressWarnings("rawtypes")
				@Override public void run() {
					LOG.V("PreLoader", "PreLoader shutdown");
					ArrayList<Pair<String, ? extends Map<?, ?>>> loadedItems = new ArrayList<Pair<String, ? extends Map<?, ?>>>(3);
					loadedItems.add(new Pair<String, Map<?, ?>>("Object", mLoadedObject));
					loadedItems.add(new Pair<String, Map<?, ?>>("Drawable", mLoadedDrawable));
					loadedItems.add(new Pair<String, Map<?, ?>>("ViewStub", mLoadedViewStub));
					loadedItems.add(new Pair<String, Map<?, ?>>("View", mLoadedViewList));
					int remain;
					for (Pair<String, ? extends Map<?, ?>> p : loadedItems) {
						remain = p.second.size();
						if (remain > 0) {
							// For the View map this counts layouts with waiting views, not
							// individual views.
							LOG.V("PreLoader", "PreLoader-" + p.first + " remained " + remain + " items");
							p.second.clear();
						}
					}
				}
			});
			mEs.shutdown();
		}
	}

}
