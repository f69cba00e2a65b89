package com.mivetix.iride.helper;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Used to queue events.
 */
public class ActionQueue {
	
	/**
	 * Every piece of queue state below is read and written only inside Runnables passed to
	 * UIThread.postAction, so the queue is never touched from two threads at once.
	 */
	private static final String TAG = "Action Queue";
	
	/**
	 * Implement this interface in a class that posts into the queue.
	 */
	public interface ActionContainer {
		/**
		 * The action must call callback.onActionCompleted() exactly once when it is done. Until
		 * then the queue stays blocked, unless cleanQueue() is called.
		 */
		public void invokeAction(Callback callback);
	}
	
	/**
	 * This should be called inside the action
	 */
	public interface Callback {
		public void onActionCompleted();
	}
	
	/**
	 * The next action is posted rather than run directly. A callback fired from inside
	 * invokeAction therefore returns first, and chained actions do not nest on the stack.
	 */
	private static final Callback DEFAULT_CALLBACK = new Callback() {
		@Override
		public void onActionCompleted() {
			UIThread.postAction(new Runnable() {
				@Override
				public void run() {
					invokeNextAction();
				}
			});
		}
	};
	
	private static Queue<ActionContainer> mQueue = new LinkedList<ActionContainer>();
	/**
	 * A non-null value means an action is in flight. Null means the next postAction runs its
	 * action at once.
	 */
	private static ActionContainer mCurrentContainer;

	/**
	 * Empty the current queue on the UI thread.
	 */
	public static void cleanQueue() {
		UIThread.postAction(new Runnable() {
			@Override
			public void run() {
				mQueue.clear();
				// Resetting this field lets the next postAction start immediately, even if a
				// cleared action still calls its callback later.
				mCurrentContainer = null;
			}
		});
	}
	
	/**
	 * Call the next queued action.
	 */
	private static void invokeNextAction() {
		if(mQueue.isEmpty()) {
			mCurrentContainer = null;
		} else {
			mCurrentContainer = mQueue.poll();
			if(mCurrentContainer != null) {
				mCurrentContainer.invokeAction(DEFAULT_CALLBACK);
			}

		}
	}
	
	/**
	 * Place a new runnable action into the queue.
	 */
	public static void postAction(final ActionContainer actionContainer) {
		UIThread.postAction(new Runnable() {
			@Override
			public void run() {
				if(mCurrentContainer == null) {
					mCurrentContainer = actionContainer;
					actionContainer.invokeAction(DEFAULT_CALLBACK);
				} else {
					mQueue.add(actionContainer);
				}
			}
		});
	}
}
