package com.zaldebex.ahmed.alagamy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The device's part under Robolectric, which records started and bound services but runs none:
 * each started-service intent goes to a real instance of its service (created once, destroyed
 * when it has stopped itself and has no work left), bindService is answered with the real
 * service's binder, external storage is mounted, MediaPlayer gets media info for any source (the device's decoder),
 * the media store keeps what a device's keeps (MediaStoreStandIn), a managed dialog is prepared
 * each time it is shown (DialogPreparer), and
 * settle() runs the main looper and waits for the services' and AsyncTasks' threads until
 * nothing is left to do.
 */
final class DeviceHost
{
	/** What the stand-in decoder reports as every track's length. */
	static final int TRACK_MILLIS = 10000;

	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private final ThreadPoolExecutor asyncTasks =
			new ThreadPoolExecutor(4, 4, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	private int lastStartId;
	/**
	 * Robolectric also lists each bindService intent as started; these are skipped.
	 */
	private static final List<Intent> bindIntents = new ArrayList<>();

	/**
	 * Notes the intents of bindService (registered in robolectric.properties).
	 */
	@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
	public static class BindRecorder extends ShadowContextImpl
	{
		@Implementation
		@Override
		protected boolean bindService(final Intent intent, final ServiceConnection connection, final int flags)
		{
			synchronized (bindIntents)
			{
				bindIntents.add(intent);
			}
			return super.bindService(intent, connection, flags);
		} // bindService()
	} // class BindRecorder

	/**
	 * A device calls onPrepareDialog on every showDialog; Robolectric's ShadowActivity only
	 * when it creates the dialog (registered in robolectric.properties).
	 */
	@Implements(Activity.class)
	public static class DialogPreparer extends ShadowActivity
	{
		@Implementation
		@Override
		protected boolean showDialog(final int id, final Bundle args)
		{
			final Dialog dialog = getDialogById(id);
			if (dialog != null)
				ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog",
						ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog),
						ClassParameter.from(Bundle.class, args));
			return super.showDialog(id, args);
		} // showDialog()
	} // class DialogPreparer

	DeviceHost()
	{
		newProcess();
		bindIntents.clear();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		// Robolectric keys binders by intent (action and component) or takes a default: the
		// player is bound with several actions, the cache service with none.
		final Intent player = new Intent(app, AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(player.getComponent(),
				service(AudioService.class).onBind(player));
		final Intent cache = new Intent(app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
				service(AudioCacheService.class).onBind(cache));
	}

	/**
	 * A host is a new app process: the statics that earlier tests left in this JVM are cleared,
	 * above all the process-wide LocalBroadcastManager, whose receivers of former components
	 * would answer this test's broadcasts too.
	 */
	private static void newProcess()
	{
		clear(LocalBroadcastManager.class, "mInstance");
		clear(AudioCacheService.class, "caches");
		clear(Audio612660_PlaylistManager.class, "currentPlaylist");
		clear(AudioService.class, "instance");
	} // newProcess()

	private static void clear(final Class<?> owner, final String staticField)
	{
		try
		{
			final Field field = owner.getDeclaredField(staticField);
			field.setAccessible(true);
			field.set(null, null);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	} // clear()

	/**
	 * Starts the app as the launcher does, from its manifest's launcher intent, and settles.
	 */
	<A extends Activity> ActivityController<A> launch() throws Exception
	{
		return launch(new Intent());
	} // launch()

	/**
	 * As launch(), with the extras of extras added to the launcher intent.
	 */
	@SuppressWarnings("unchecked")
	<A extends Activity> ActivityController<A> launch(final Intent extras) throws Exception
	{
		final Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		launcher.putExtras(extras);
		final Class<A> activity = (Class<A>) Class.forName(launcher.getComponent().getClassName());
		final ActivityController<A> controller = Robolectric.buildActivity(activity, launcher).setup();
		settle();
		return controller;
	} // launch()

	/**
	 * The running instance of a service, created on first use.
	 */
	@SuppressWarnings("unchecked")
	<S extends Service> S service(final Class<S> serviceClass)
	{
		ServiceController<? extends Service> controller = services.get(serviceClass);
		if (controller == null)
		{
			controller = Robolectric.buildService(serviceClass).create();
			services.put(serviceClass, controller);
		}
		return (S) controller.get();
	} // service()

	/**
	 * Hands the started-service intents to their services and runs what the main looper has
	 * now, without waiting for other threads.
	 */
	boolean pump() throws ClassNotFoundException
	{
		boolean worked = false;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			worked = true;
			if (removeBindIntent(intent))
				continue;
			final Class<? extends Service> serviceClass =
					Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			service(serviceClass).onStartCommand(intent, 0, ++lastStartId);
		}
		if (!ShadowLooper.shadowMainLooper().isIdle())
		{
			worked = true;
			ShadowLooper.idleMainLooper();
		}
		return worked;
	} // pump()

	private static boolean removeBindIntent(final Intent intent)
	{
		synchronized (bindIntents)
		{
			for (int i = 0; i < bindIntents.size(); ++i)
				if (bindIntents.get(i) == intent)
				{
					bindIntents.remove(i);
					return true;
				}
			return false;
		}
	} // removeBindIntent()

	/**
	 * Runs everything to its end: services, main looper, AsyncTasks and IntentService threads.
	 */
	void settle() throws Exception
	{
		for (int round = 0; round < 500; ++round)
		{
			boolean worked = pump();
			while (asyncTasks.getActiveCount() > 0 || !asyncTasks.getQueue().isEmpty())
			{
				worked = true;
				Thread.sleep(2);
			}
			for (ServiceController<? extends Service> controller : new ArrayList<>(services.values()))
			{
				final Looper looper = workerLooper(controller.get());
				if (looper != null && looper.getThread().isAlive())
					shadowOf(looper).idle();
			}
			worked |= destroyStoppedServices();
			if (!worked && ShadowLooper.shadowMainLooper().isIdle())
				return;
		}
		throw new AssertionError("The app did not settle");
	} // settle()

	/**
	 * Pumps until condition holds, letting other threads run meanwhile.
	 */
	void await(final BooleanSupplier condition) throws Exception
	{
		final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
		while (!condition.getAsBoolean())
		{
			if (System.nanoTime() > end)
				throw new AssertionError("Timed out");
			if (!pump())
				Thread.sleep(5);
		}
	} // await()

	/**
	 * Settles, lets time pass on the main looper (playback, delayed posts), then settles again.
	 */
	void advance(final long millis) throws Exception
	{
		settle();
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
		settle();
	} // advance()

	/**
	 * A device destroys a service that stopped itself once its queued work is done; a bound
	 * service is kept.
	 */
	private boolean destroyStoppedServices()
	{
		boolean destroyed = false;
		for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : new ArrayList<>(services.entrySet()))
		{
			final Service service = entry.getValue().get();
			if (shadowOf(service).isStoppedBySelf()
					&& entry.getKey() != AudioService.class && entry.getKey() != AudioCacheService.class)
			{
				entry.getValue().destroy();
				services.remove(entry.getKey());
				destroyed = true;
			}
		}
		return destroyed;
	} // destroyStoppedServices()

	private static Looper workerLooper(final Service service)
	{
		if (!(service instanceof IntentService))
			return null;
		try
		{
			final Field field = IntentService.class.getDeclaredField("mServiceLooper");
			field.setAccessible(true);
			return (Looper) field.get(service);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	} // workerLooper()

	/**
	 * The titles the list's rows show, each row bound as the list binds it when scrolled to.
	 */
	@SuppressWarnings("unchecked")
	static List<String> rows(final Activity activity)
	{
		final RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recycler.getAdapter();
		final List<String> titles = new ArrayList<>();
		for (int i = 0; adapter != null && i < adapter.getItemCount(); ++i)
		{
			final RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(i));
			adapter.bindViewHolder(holder, i);
			titles.add(((TextView) holder.itemView.findViewById(R.id.row_title)).getText().toString());
		}
		return titles;
	} // rows()

	/**
	 * The row at position, scrolled to and laid out, for a tap (performClick) or a long press.
	 */
	static View row(final Activity activity, final int position)
	{
		final RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		recycler.scrollToPosition(position);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(recycler.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(recycler.getHeight(), View.MeasureSpec.EXACTLY));
		recycler.layout(recycler.getLeft(), recycler.getTop(), recycler.getRight(), recycler.getBottom());
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	} // row()

	/**
	 * Long-presses the row at position (its context menu is built through the list) and gives
	 * the entry with that title, or null when the menu does not offer it.
	 */
	static MenuItem rowMenuItem(final Activity activity, final int position, final int titleId)
	{
		final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(activity, position).createContextMenu(menu);
		final String title = activity.getString(titleId);
		for (int i = 0; i < menu.size(); ++i)
			if (title.contentEquals(menu.getItem(i).getTitle()))
				return menu.getItem(i);
		return null;
	} // rowMenuItem()

	static String text(final Activity activity, final int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	} // text()

	static boolean shown(final Activity activity, final int id)
	{
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	} // shown()
} // class DeviceHost
