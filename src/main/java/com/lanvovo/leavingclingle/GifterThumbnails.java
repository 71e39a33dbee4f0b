/*
 * Shows a sectioned, scrollable list of gift merchants grouped by category and routes the user's
 * pick to a denomination screen. onCreate resolves an id from the launching intent or from
 * preferences, then starts GetGiftlistTask. The task posts the device id and that id, parses
 * categories into the shared section lists (tit, urllist, namelist, amountlist) and the flat
 * giftlist, and then installs SectionComposerAdapter. Adapter positions run across all sections in
 * order, so the same index is used for display rows and for giftlist lookups in click handling.
 * Results from the denomination screen come back through onActivityResult under request code 1.
 */
package com.lanvovo.leavingclingle;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanvovo.PostDataHelper;
import com.lanvovo.R;
import com.lanvovo.Utils;
import com.lanvovo.widget.SubHeadingAdapter;
import com.lanvovo.widget.SubHeadingListView;
import com.images.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the parsed gift data and the list screen; the section lists are written only on the
 * background thread and read after onPostExecute builds the adapter.
 */
public class GifterThumbnails extends Activity {

	SectionComposerAdapter adapter;
	/**
	 * Section titles, one per non-empty category, index-aligned with urllist, namelist and
	 * amountlist.
	 */
	ArrayList tit = new ArrayList();
	SubHeadingListView lsComposer;
	private ProgressDialog pd;
	/**
	 * Flat list of per-merchant maps in display order, indexed by adapter position when a row is
	 * clicked.
	 */
	ArrayList<HashMap<String, String>> giftlist = new ArrayList<HashMap<String, String>>();

	HashMap<String, String> map;
	SharedPreferences setting;
	String clingleid;

	ImageLoader image_loader;
	/**
	 * One inner list per section; inner index j is the j-th merchant of that category in all three
	 * lists.
	 */
	ArrayList<ArrayList<String>> urllist = new ArrayList<ArrayList<String>>();
	ArrayList<ArrayList<String>> namelist = new ArrayList<ArrayList<String>>();
	ArrayList<ArrayList<String>> amountlist = new ArrayList<ArrayList<String>>();

	AsyncTask<String, Void, Boolean> runTask;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.subheading_listview);
		setting = getSharedPreferences("twitprefss", Context.MODE_PRIVATE);

		// An explicit id in the intent takes precedence over the stored one, which defaults to
		// "-1" when absent.
		if (getIntent().getStringExtra("clingleid") != null) {
			clingleid = getIntent().getStringExtra("clingleid");
		} else {
			clingleid = setting.getString("clingleid", "-1");
		}

		image_loader = new ImageLoader(GifterThumbnails.this);

		if (clingleid != null) {

			String url = "https://gifts.example/app/api/v2.5/Giftango/getAllMerchants.php";

			runTask = new GetGiftlistTask().execute(url, clingleid);
		}

	}

	/**
	 * Cancelling with interruption keeps the AsyncTask from calling onPostExecute on a destroyed
	 * activity, and dismissing the dialog detaches it from the closing window.
	 */
	@Override
	protected void onDestroy() {
		if (runTask != null) {
			runTask.cancel(true);
		}
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
		super.onDestroy();
	}

	// for get the api data
	private class GetGiftlistTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			// Any dialog left from an earlier run is dismissed before a new one replaces it, so
			// only one is shown.
			if (pd != null) {
				pd.dismiss();
			}
			pd = null;
			pd = new ProgressDialog(GifterThumbnails.this);
			pd.setMessage("Loading ...");
			pd.show();
		}

		/**
		 * Parse state is kept in task fields; map on the activity is likewise reassigned for each
		 * merchant.
		 */
		JSONObject obj, root_obj, mer_obj, item_obj;
		JSONArray item_array, merchantList_array;
		String category, category_id, merchantList;

		@Override
		protected Boolean doInBackground(String... params) {
			ArrayList<String> keys = new ArrayList<String>();
			ArrayList<String> values = new ArrayList<String>();

			keys.add("DeviceId");
			// The device id is sent together with the lanvovo id on every merchant request.
			values.add(getDeviceId_2());

			keys.add("LanvovoId");
			values.add(params[1]);

			try {
				PostDataHelper pdata = new PostDataHelper(keys, values,
						getApplicationContext());
				String res = pdata.postData(params[0]);
				if (Utils.LOGTHIS)
					Log.v("Fr", "Gift -grid " + params[0]);
				// A null response is the only path that yields false. A JSON exception is caught
				// below and the task still returns true, so sections completed before the
				// exception are shown.
				if (res == null)
					return false;
				else {

					obj = new JSONObject(res);
					root_obj = obj.getJSONObject("response");
					Log.v("response", root_obj.toString());
					mer_obj = root_obj.getJSONObject("merchantdetails");
					item_array = mer_obj.getJSONArray("item");
					Log.v("item", item_array.toString());

					if (item_array != null) {

						for (int i = 0; i < item_array.length(); i++) {
							Log.v("list", item_array.getJSONObject(i)
									.toString());
							category = item_array.getJSONObject(i).getString(
									"CategoryName");
							category_id = item_array.getJSONObject(i)
									.getString("CategoryId");

							merchantList_array = item_array.getJSONObject(i)
									.getJSONArray("MerchantList");

							// Categories with no merchants add no title and no list, so section
							// indexes count only non-empty categories. For example, with
							// categories A (2 merchants), B (0) and C (1), tit becomes [A, C].
							if (merchantList_array != null
									&& merchantList_array.length() > 0) {
								ArrayList<HashMap<String, String>> sectionmaps = new ArrayList<HashMap<String, String>>();
								ArrayList<String> urlarray = new ArrayList<String>();
								ArrayList<String> namearray = new ArrayList<String>();
								ArrayList<String> amountarray = new ArrayList<String>();

								for (int j = 0; j < merchantList_array.length(); j++) {
									Log.v("" + i,
											merchantList_array.getJSONObject(j)
													.getString("GiftangoId"));

									map = new HashMap<String, String>();
									// Only the first merchant of each category carries "flag" =
									// "y", marking the start of its section.
									if (j == 0) {
										map.put("flag", "y");
									}
									map.put("category", category);
									map.put("CategoryId", category_id);
									map.put("BrandId",
											merchantList_array.getJSONObject(j)
													.getString("GiftangoId")
													.toString());
									map.put("BrandId",
											merchantList_array.getJSONObject(j)
													.getString("BrandId")
													.toString());
									map.put("MerchantName",
											merchantList_array.getJSONObject(j)
													.getString("MerchantName")
													.toString());

									// Name, price and thumbnail are added to the section arrays in
									// the same loop step as the map, keeping index j identical
									// across all of them.
									namearray
											.add(merchantList_array
													.getJSONObject(j)
													.getString("MerchantName")
													.toString());
									amountarray
											.add(merchantList_array
													.getJSONObject(j)
													.getString("StartingPrice")
													.toString());
									urlarray.add(merchantList_array
											.getJSONObject(j)
											.getString(
													"VendorGraphicImageThumbnail")
											.toString());

									map.put("VendorGraphicImageThumbnail",
											merchantList_array
													.getJSONObject(j)
													.getString(
															"VendorGraphicImageThumbnail")
													.toString());
									map.put("StartingPrice",
											merchantList_array
													.getJSONObject(j)
													.getString("StartingPrice")
													.toString());

									map.put("SolutionId", merchantList_array
											.getJSONObject(j)
											.getString("SolutionId").toString());
									map.put("IsiStash", merchantList_array
											.getJSONObject(j)
											.getString("IsiStash").toString());

									// Entries are added only for non-empty categories and
									// together with the section lists, which keeps adapter
									// positions valid indexes into giftlist.
									sectionmaps.add(map);

								}
								// section titles must stay aligned with the merchant lists
								tit.add(category);
								giftlist.addAll(sectionmaps);
								urllist.add(urlarray);
								namelist.add(namearray);
								amountlist.add(amountarray);

							}
						}
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(final Boolean res) {
			if (pd != null) {
				pd.dismiss();
			}

			// The adapter is created only here, after parsing finishes, because its constructor
			// snapshots the section lists through setList.
			if (res) {
				System.out.println("Set Apdaptes");
				lsComposer = (SubHeadingListView) findViewById(R.id.lsComposer);

				// The pinned header is inflated against the list for layout parameters but not
				// attached (false); the list manages it itself.
				lsComposer.setPinnedHeaderView(LayoutInflater.from(
						GifterThumbnails.this).inflate(
						R.layout.sub_heading_title_layout, lsComposer, false));

				lsComposer.setAdapter(adapter = new SectionComposerAdapter());
			}
		}
	}

	// for get the imei no.
	private String getDeviceId_2() {
		TelephonyManager tm = (TelephonyManager) getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	// handles the result from the denomination screen
	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		// Request code 1 is the one used by every startActivityForResult call in the click
		// listener.
		switch (requestCode) {
		case (1): {
			if (resultCode == RESULT_OK) {
				if (data != null) {
					Bundle b = data.getExtras();

					// When the denomination screen reports a gift flow with a giftclingleid, this
					// activity starts the next screen itself; otherwise it hands the same details
					// back to its own caller via setResult and closes.
					if (b.getString("giftclingleid") != null
							&& b.getString("from").equalsIgnoreCase("gift")) {

						Log.v("fromgiftcard in gift", "yes");
						Intent i = new Intent(GifterThumbnails.this,
								Leave_Clinglewithouttap.class);
						i.putExtra("from", "gift");
						i.putExtra("giftclingleid",
								b.getString("giftclingleid"));
						i.putExtra("SolutionId", b.getString("SolutionId"));
						i.putExtra("GiftOrderID", b.getString("GiftOrderID"));
						i.putExtra("Amount", b.getString("Amount"));
						i.putExtra("BitmapImage",
								(Parcelable) b.getParcelable("BitmapImage"));
						i.putExtra("sumbol", b.getString("sumbol"));
						startActivity(i);
						finish();
					} else {
						Log.v("fromgiftcard in gift", "no");
						Intent i = new Intent(GifterThumbnails.this,
								Leave_Clinglewithouttap.class);
						i.putExtra("SolutionId", b.getString("SolutionId"));
						i.putExtra("GiftOrderID", b.getString("GiftOrderID"));
						i.putExtra("Amount", b.getString("Amount"));
						i.putExtra("BitmapImage",
								(Parcelable) b.getParcelable("BitmapImage"));
						i.putExtra("sumbol", b.getString("sumbol"));
						setResult(RESULT_OK, i);
						finish();
					}
				}
			} else {
				Log.v("fail in grid", "fail");
			}
			break;
		}
		}

	}

	// for get the sectionlist data
	List<Pair<String, List<GiftListViewRecordHolder>>> setList() {
		List<Pair<String, List<GiftListViewRecordHolder>>> res = new ArrayList<Pair<String, List<GiftListViewRecordHolder>>>();

		for (int i = 0; i < tit.size(); i++) {
			res.add(getOneSection(i));
		}

		return res;
	}

	// for get the single section line
	public Pair<String, List<GiftListViewRecordHolder>> getOneSection(
			final int index) {

		// The array length comes from urllist, so namelist and amountlist at the same index must
		// hold at least as many entries.
		GiftListViewRecordHolder[] comp = new GiftListViewRecordHolder[urllist
				.get(index).size()];

		for (int j = 0; j < urllist.get(index).size(); j++) {

			comp[j] = new GiftListViewRecordHolder(namelist.get(index).get(j),
					amountlist.get(index).get(j), urllist.get(index).get(j));

		}

		return new Pair<String, List<GiftListViewRecordHolder>>(tit.get(index)
				.toString(), Arrays.asList(comp));

	}

	// for setting the adapter in listview
	class SectionComposerAdapter extends SubHeadingAdapter {

		/**
		 * Built once, when the adapter is constructed; later changes to the section lists are not
		 * seen by this adapter.
		 */
		List<Pair<String, List<GiftListViewRecordHolder>>> all = setList();

		/**
		 * Total rows is the sum of section sizes; sections of sizes 3 and 2 give 5.
		 */
		@Override
		public int getCount() {
			int res = 0;
			for (int i = 0; i < all.size(); i++) {
				res += all.get(i).second.size();
			}
			return res;
		}

		/**
		 * Walks sections, keeping c as the first flat position of the current section. With sizes
		 * 3 and 2, position 4 falls in section 1 (3 ≤ 4 < 5) and returns its item 4 − 3 = 1. A
		 * position past the end returns null.
		 */
		@Override
		public GiftListViewRecordHolder getItem(final int position) {
			int c = 0;
			for (int i = 0; i < all.size(); i++) {
				if (position >= c && position < c + all.get(i).second.size()) {
					return (all.get(i).second.get(position - c));

				}
				c += all.get(i).second.size();
			}
			return null;
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		protected void onNextPageRequested(final int page) {
		}

		/**
		 * The header is shown on rows where the base adapter asks for it, and its title comes from
		 * mapping the row's position back to its section.
		 */
		@Override
		protected void bindSectionHeader(final View view,
				final int position,
				final boolean displaySectionHeader) {

			if (displaySectionHeader) {

				view.findViewById(R.id.header).setVisibility(View.VISIBLE);

				TextView lSectionTitle = (TextView) view
						.findViewById(R.id.header);

				lSectionTitle.setText(getSections()[getSectionForPosition(position)]);

			} else {
				view.findViewById(R.id.header).setVisibility(View.GONE);
			}

		}

		@Override
		public View getAmazingView(final int position, View convertView,
				final ViewGroup parent) {

			// Recycled rows reuse their ViewHolder from the tag, so view lookups happen only when
			// a row is first inflated.
			final ViewHolder holder;
			if (convertView == null) {

				convertView = getLayoutInflater().inflate(
						R.layout.giftlist_content, null);
				holder = new ViewHolder();
				holder.lName = (TextView) convertView
						.findViewById(R.id.lName);
				holder.amounttxt = (TextView) convertView
						.findViewById(R.id.lYear);
				holder.images = (ImageButton) convertView
						.findViewById(R.id.images);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			GiftListViewRecordHolder composer = getItem(position);

			// The flat position indexes giftlist here, relying on giftlist and the sections
			// sharing one order.
			System.out.println("postion" + position + "giftlist  --"
					+ giftlist.get(position).get("MerchantName")
					+ "composer.name  -- " + composer.name);
			holder.lName.setText(composer.name);
			holder.amounttxt.setText(composer.amount);
			// The button's tag holds the thumbnail URL of the row it currently shows.
			holder.images.setTag(composer.url);

			System.out.println("composer.url" + composer.url);

			image_loader.DisplayImage(composer.url, GifterThumbnails.this,
					holder.images);
			// New listeners are attached on every bind because a recycled view would otherwise
			// keep the position of the row it last showed.
			holder.images.setOnClickListener(new OnItemClickListener(position));
			convertView.setOnClickListener(new OnItemClickListener(position));
			return convertView;
		}

		class ViewHolder {
			TextView amounttxt;
			TextView lName;

			ImageButton images;

		}

		/**
		 * Captures the flat position at bind time and uses it to read the merchant's map from
		 * giftlist when clicked.
		 */
		private class OnItemClickListener implements View.OnClickListener {
			private int mPosition;

			OnItemClickListener(final int position) {
				mPosition = position;

			}

			@Override
			public void onClick(final View arg0) {
				// Checks the intent extra, not the clingleid field: the field also holds the
				// preference fallback. With the extra present, the recipient name and image are
				// passed along; without it, only the stored id is sent as "noclingleid".
				if (getIntent().getStringExtra("clingleid") != null) {
					// IsiStash equal to "y" in any letter case opens Gift_denomination; any other
					// value opens Free_Gift_denomination. Both receive the same merchant extras.
					if (giftlist.get(mPosition).get("IsiStash")
							.equalsIgnoreCase("y")) {
						Intent i = new Intent(GifterThumbnails.this,
								Gift_denomination.class);

						i.putExtra("clingleid",
								getIntent().getStringExtra("clingleid"));
						i.putExtra("name",
								getIntent().getStringExtra("name"));
						i.putExtra("profileimage",
								getIntent().getStringExtra("profileimg"));
						i.putExtra("solutionid", giftlist.get(mPosition).get(
								"SolutionId"));
						i.putExtra(
								"giftbrandimage",
								giftlist.get(mPosition).get(
										"VendorGraphicImageThumbnail"));
						i.putExtra("StartingPrice", giftlist.get(mPosition)
								.get("StartingPrice"));

						startActivityForResult(i, 1);
					} else {
						Intent i = new Intent(GifterThumbnails.this,
								Free_Gift_denomination.class);

						i.putExtra("clingleid",
								getIntent().getStringExtra("clingleid"));
						i.putExtra("name",
								getIntent().getStringExtra("name"));
						i.putExtra("profileimage",
								getIntent().getStringExtra("profileimg"));
						i.putExtra("solutionid", giftlist.get(mPosition).get(
								"SolutionId"));
						i.putExtra(
								"giftbrandimage",
								giftlist.get(mPosition).get(
										"VendorGraphicImageThumbnail"));
						i.putExtra("StartingPrice", giftlist.get(mPosition)
								.get("StartingPrice"));

						startActivityForResult(i, 1);

					}
				} else {

					if (giftlist.get(mPosition).get("IsiStash")
							.equalsIgnoreCase("y")) {

						Intent i = new Intent(GifterThumbnails.this,
								Gift_denomination.class);

						i.putExtra("noclingleid", clingleid);

						i.putExtra("solutionid", giftlist.get(mPosition).get(
								"SolutionId"));
						i.putExtra(
								"giftbrandimage",
								giftlist.get(mPosition).get(
										"VendorGraphicImageThumbnail"));
						i.putExtra("StartingPrice", giftlist.get(mPosition)
								.get("StartingPrice"));

						startActivityForResult(i, 1);
					} else {
						Intent i = new Intent(GifterThumbnails.this,
								Free_Gift_denomination.class);

						i.putExtra("noclingleid", clingleid);

						i.putExtra("solutionid", giftlist.get(mPosition).get(
								"SolutionId"));
						i.putExtra(
								"giftbrandimage",
								giftlist.get(mPosition).get(
										"VendorGraphicImageThumbnail"));
						i.putExtra("StartingPrice", giftlist.get(mPosition)
								.get("StartingPrice"));

						startActivityForResult(i, 1);
					}
				}
			}
		}

		/**
		 * Sets the pinned header's title to the section of the top visible position; the alpha
		 * argument is not used here.
		 */
		@Override
		public void configurePinnedHeader(final View header,
				final int position,
				final int alpha) {
			TextView lSectionHeader = (TextView) header;

			lSectionHeader
					.setText(getSections()[getSectionForPosition(position)]);
			lSectionHeader.setBackgroundResource(R.drawable.title_strip);
		}

		/**
		 * Returns the flat position of a section's first row, clamping the section into range
		 * first. With sizes 3 and 2, section 1 gives 3, section −2 is treated as 0 and gives 0,
		 * and section 7 is treated as 1 and gives 3. With no sections the loop does not run and 0
		 * is returned.
		 */
		@Override
		public int getPositionForSection(final int section) {
			int c = 0;
			int s1 = section;
			if (s1 < 0) {
				s1 = 0;
			}

			if (s1 >= all.size()) {
				s1 = all.size() - 1;
			}
			for (int i = 0; i < all.size(); i++) {
				if (s1 == i) {
					return c;
				}
				c += all.get(i).second.size();
			}
			return c;
		}

		/**
		 * Inverse of getPositionForSection. With sizes 3 and 2, position 2 maps to 0 and 3 maps to
		 * 1, while 5 or beyond maps to −1.
		 */
		@Override
		public int getSectionForPosition(final int position) {

			int c = 0;
			for (int i = 0; i < all.size(); i++) {
				if (position >= c && position < c + all.get(i).second.size()) {
					return i;
				}
				c += all.get(i).second.size();
			}
			return -1;
		}

		/**
		 * Titles are returned in section order, so indexes from getSectionForPosition address this
		 * array directly.
		 */
		@Override
		public String[] getSections() {
			String[] res = new String[all.size()];
			for (int i = 0; i < all.size(); i++) {

				res[i] = all.get(i).first;
			}
			return res;
		}
	}

}
