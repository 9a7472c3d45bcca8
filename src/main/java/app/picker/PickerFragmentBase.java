/*
 * Base fragment for picker screens that holds the host activity, a repository and the root view.
 * It also offers a delayed background load and a press-back-twice-to-quit rule. scheduleLoad posts
 * a runnable that, 50 ms later, starts an AsyncTask. That task shows a loading dialog when
 * showsProgress allows it, runs loadInBackground off the main thread, then calls onLoaded on the
 * main thread. Afterwards it dismisses the dialog and drops any load posted again meanwhile.
 * Subclasses supply those three hooks. The helpers that notify or swap fragments cast the host to
 * FragmentHostActivity, so they need that host.
 */
package app.picker;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.nerenaapps.picno.R;

import java.util.Calendar;
import java.util.Date;

import app.repository.PictureRepository;
import app.repository.RepositoryFactory;
import nerenaapps.com.pictexter.app.App;
import nerenaapps.com.pictexter.ui.activities.FragmentHostActivity;

public abstract class PickerFragmentBase extends Fragment implements View.OnClickListener {

	protected Activity activity;
	protected PictureRepository repository;
	protected View rootView;
	private ProgressDialog loadingDialog;
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the fragment,
	 * which is where loadRunnable runs.
	 */
	private Handler handler = new Handler();
	private Runnable loadRunnable = new Runnable() {
		public void run() {
			new LoadTask().execute();
		}
	};

	private class LoadTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			loadInBackground();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			onLoaded();

			if (showsProgress() && loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			// Removes any loadRunnable posted again while this load ran, so one finished load
			// cancels queued repeats.
			cancelPendingLoad();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (showsProgress()) {
				// An already showing dialog is reused, so overlapping loads share one dialog.
				if (loadingDialog == null || !loadingDialog.isShowing()) {
					loadingDialog = ProgressDialog.show(activity, "", activity.getResources().getString(R.string.loading));
				}
			}

		}

	}

	@Override
	public void onClick(View view) {
	}

	public abstract void loadInBackground();

	public abstract void onLoaded();

	public abstract boolean showsProgress();

	private PickerFragmentBase controller = this;

	/**
	 * Set by armBackPress, and cleared when back is pressed on any fragment other than
	 * HandleContentFragment; quitDeadline only matters while it is true.
	 */
	private boolean backPressPending = false;
	private Date quitDeadline;

	/**
	 * quitDeadline is the arming time plus 3 seconds. Armed at 12.0 s, a
	 * press at 14.5 s quits and one at 15.5 s does not.
	 */
	private boolean isWithinQuitWindow(Date current) {
		return backPressPending && current.before(quitDeadline);
	}

	private void armBackPress(Date current) {
		backPressPending = true;
		Calendar cal = Calendar.getInstance();
		cal.setTime(current);
		cal.add(Calendar.SECOND, 3);
		quitDeadline = cal.getTime();
		Toast.makeText(App.getAppContext(), getResources().getString(R.string.press_again_to_quit), Toast.LENGTH_SHORT).show();
	}

	private void cancelPendingLoad() {
		handler.removeCallbacks(loadRunnable);
	}

	/**
	 * A press inside the window finishes the activity whatever fragment is shown. Otherwise, a
	 * press on HandleContentFragment arms a fresh 3-second window and shows the toast, and a press
	 * on any other fragment disarms.
	 */
	public void handleBack() {
		Fragment frag = getFragmentManager().findFragmentById(R.id.flContent);
		Date current = new Date();
		if (isWithinQuitWindow(current)) {
			activity.finish();
			return;
		}
		if (frag instanceof HandleContentFragment) {
			armBackPress(current);
		} else {
			backPressPending = false;
		}
	}

	protected void initRepository() {
		repository = RepositoryFactory.createPictureRepository();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Both onAttach overloads store the host, so activity is set whichever one the framework
		// calls.
		this.activity = activity;
	}

	/**
	 * Throws ClassCastException if the host activity is not a FragmentHostActivity; showFragment
	 * has the same requirement.
	 */
	protected void notifyParentActivity() {
		((FragmentHostActivity) activity).handleFragmentNotification();
	}

	public void scheduleLoad() {
		// Posting again before the delay passes adds a second pending run, since removeCallbacks
		// is called only after a load finishes.
		handler.postDelayed(loadRunnable, 50);
	}

	protected void showFragment(PickerFragmentBase fragment) {
		((FragmentHostActivity) activity).replaceFragment(fragment);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.activity = ((Activity) context);
	}
}
