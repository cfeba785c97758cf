package com.zaldebex.ahmed.alagamy;

import android.os.Handler;

/**
 * Runs an action every interval while running is set; the owner posts runnable to start it and
 * calls disable() to stop it.
 */
final class TitleBlinker
{
	final Handler handler = new Handler();
	final long interval = 500L;
	boolean running;
	final Runnable runnable;

	TitleBlinker(final Runnable action)
	{
		runnable = new Runnable()
		{
			@Override
			public void run()
			{
				if (running)
				{
					action.run();
					handler.postDelayed(this, interval);
				}
			}
		};
	}

	void disable()
	{
		running = false;
		handler.removeCallbacks(runnable);
	} // disable()
} // class TitleBlinker
