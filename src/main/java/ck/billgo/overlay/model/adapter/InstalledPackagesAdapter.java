/*
 * Supplies the rows of a list of installed applications. The PInfo list comes from
 * InstalledPackages, and each row shows an icon loaded through the shared ImageLoader beside the
 * application name. toggleSystemApplications swaps the whole list and refreshes the view.
 */
package ck.billgo.overlay.model.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ck.billgo.overlay.R;
import ck.billgo.overlay.model.InstalledPackages;
import ck.billgo.overlay.model.dto.PInfo;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class InstalledPackagesAdapter extends BaseAdapter {

	private ArrayList<PInfo> mApps;

	private InstalledPackages mInstalledPackages;

	private Activity activity;

	private ImageLoader imageLoader;

	/**
	 * showSysPackages picks the first list, and mInstalledPackages is kept because
	 * toggleSystemApplications reads from it later.
	 */
	public InstalledPackagesAdapter(Activity activity, boolean showSysPackages) {

		this.activity = activity;
		imageLoader = ImageLoader.getInstance();

		if (mApps == null) {
			mInstalledPackages = InstalledPackages.from(activity);
			mApps = mInstalledPackages.getInstalledApps(showSysPackages);
		}
		else {
			notifyDataSetChanged();
		}
	}

	/**
	 * Replaces the list instead of filtering it, then notifies the list view so it asks again for
	 * the count and the rows.
	 */
	public void toggleSystemApplications(boolean showSysApps) {
		if (showSysApps) {
			mApps = mInstalledPackages.getAllApps();
		}
		else {
			mApps = mInstalledPackages.getUserInstalledApps();
		}

		notifyDataSetChanged();
	}

	public int getCount() {
		return mApps.size();
	}

	public PInfo getItem(int position) {
		return mApps.get(position);
	}

	/**
	 * Ids are positions, so an id does not stay with an app after the list is swapped.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * @param applicationPackage
	 * @return -1 if it can not find the package in the array<br>
	 *         the position of the package in the array
	 * 
	 */
	public int getPositionByPackage(String applicationPackage) {

		// A linear scan that returns the first matching index, or -1 once every entry has been
		// checked.
		for (int i = 0; i < mApps.size(); i++) {
			if (mApps.get(i).getApplicationPackage().equals(applicationPackage))
				return i;
		}

		return -1;
	}

	public View getView(int position, View row, ViewGroup parent) {

		if (row == null) {

			// Inflated only when no recycled row is passed in; a reused row keeps its children, so
			// findViewById still finds the icon and the name.
			row = LayoutInflater.from(activity).inflate(R.layout.installed_packages_row, null, false);
		}

		PInfo application = mApps.get(position);

		ImageView applicationIcon = (ImageView) row.findViewById(R.id.installed_packages_row_icon);
		TextView applicationName = (TextView) row.findViewById(R.id.installed_packages_row_app_name);

		imageLoader.displayImage(application.getApplicationPackage(), applicationIcon);
		applicationName.setText(application.getApplicationName());

		return row;
	}

}
