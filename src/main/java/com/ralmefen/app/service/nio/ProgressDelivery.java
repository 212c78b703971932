/*
 * Moves Nauta progress and state updates onto a Handler's thread by wrapping each one in a
 * Runnable that calls back into the GsonRequest there.
 */
package com.ralmefen.app.service.nio;

import android.os.Handler;

import com.ralmefen.app.service.gson.GsonRequest;

import java.util.concurrent.Executor;

public class ProgressDelivery {
	private final Executor mResponsePoster;

	public ProgressDelivery(final Handler handler) {
		mResponsePoster = new Executor() {
			@Override
			public void execute(Runnable command) {
				handler.post(command);
			}
		};
	}

	/**
	 * Progress updates carry WAITING_RESPONSE, but only notifyProgress is called for them.
	 */
	public void postProgress(GsonRequest<?> nautaRequest, int progress) {
		mResponsePoster.execute(new ProgressDeliveryRunnable(nautaRequest, NautaNetwork.State.WAITING_RESPONSE, progress));
	}

	public void postNewState(GsonRequest<?> nautaRequest, NautaNetwork.State state) {
		mResponsePoster.execute(new ProgressDeliveryRunnable(nautaRequest, state, -1));
	}

	private class ProgressDeliveryRunnable implements Runnable {
		private final GsonRequest<?> mNautaRequest;
		private final NautaNetwork.State state;
		private final int progress;

		public ProgressDeliveryRunnable(GsonRequest<?> nautaRequest, NautaNetwork.State state, int progress) {
			mNautaRequest = nautaRequest;
			this.state = state;
			this.progress = progress;
		}

		@Override
		public void run() {
			// A progress of -1 marks a pure state change; real progress values come from the wait
			// loop as 1 to 100.
			if (progress == -1)
				mNautaRequest.notifyNewState(state);
			else
				mNautaRequest.notifyProgress(progress);
		}
	}
}
