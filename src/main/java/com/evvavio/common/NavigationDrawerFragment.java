/*
 * Builds the navigation drawer, which shows four collapsible lists (local servers, cloud accounts,
 * VCM groups and keyword search results) plus entries that open the configuration and settings
 * screens or close the app. All list data is pulled from the Settings singleton in refreshMenu.
 * refreshMenu runs once the views exist, each time the drawer opens and after a sort button
 * changes the stored sort type. It reorders the server list, updates the header counts, notifies
 * the adapters and reruns the current search silently. The host must be a MainActivity and must
 * call setUp with its DrawerLayout before drawer callbacks, content sliding, configuration
 * forwarding or closeDrawer can work. Expanding one list through the click handler, searchDVR or
 * showLocalDvrList collapses the other three.
 */
package com.evvavio.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.BusUtils;
import com.blankj.utilcode.util.SPUtils;
import com.evvavio.library.setting.Permissions;
import com.evvavio.library.setting.Settings;
import com.evvavio.library.setting.SortType;
import com.evvavio.library.structure.VCMGroup;
import com.evvavio.library.structure.VigilCloud;
import com.evvavio.library.structure.VigilDvr;
import com.evvavio.live.MainActivity;
import com.evvavio.setting.ServerConfigurationActivity;
import com.evvavio.setting.SettingActivity;
import com.evvavio.vcm.VCMTreeActivity;
import com.evvavio.vigilclientview2.R;
import com.evvavio.vigilclientview2.VigilClientApp;

import java.util.ArrayList;
import java.util.List;

public class NavigationDrawerFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = "NavigationDrawerFragmen";
	private AdapterVigilServer _adapterVigilServer;
	private AdapterCloud _adapterCloud;
	private AdapterVCM _adapterVCM;
	private AdapterSearch _adapterSearch;
	private ActionBarDrawerToggle _mDrawerToggle;
	private DrawerLayout _mDrawerLayout;
	private RecyclerView _lvVigilServer;
	private RecyclerView _lvCloud;
	private RecyclerView _lvVCM;
	private RecyclerView _lvSearch;
	private List<VigilCloud> _dataListCloud;
	private List<VCMGroup> _dataListVCM;
	/**
	 * Stays null until the first search with a non-empty keyword; the search adapter reports zero
	 * items while it is null.
	 */
	private List<VigilDvr> _dataListSearch;

	private RelativeLayout _rlVigilServer;
	private RelativeLayout _rlCloud;
	private RelativeLayout _rlVCM;
	private RelativeLayout _rlVigilSearch;

	private ImageView _imgLine;
	private TextView _tvVigilServer;
	private TextView _tvCloud;
	private TextView _tvVCM;
	private TextView _tvVigilSearch;

	private EditText _et_vigilSearch;
	private VigilClientApp _app;
	private LinearLayoutCompat sortLL;

	/**
	 * Public flag kept in step with the drawer by the toggle's opened and closed callbacks in
	 * setUp.
	 */
	public boolean _isOpen = false;
	private ImageView sortTime, sortAZ, sortZA;

	/**
	 * Selection codes stored in _mCurrentSelectedPosition and saved to and restored from the
	 * instance bundle; in this class they only record the last chosen section and never decide
	 * which list is visible.
	 */
	private static final int SELECT_VIGIL_SERVER = 0;

	private static final int SELECT_CLOUD = 1;
	private static final int SELECT_VCM = 3;
	private static final int SELECT_CONFIGURATION = 4;
	private static final int SELECT_SETTINGS = 5;
	private static final int SELECT_SEARCH = 6;
	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

	private int _mCurrentSelectedPosition = SELECT_VIGIL_SERVER;
	/**
	 * Created once and never reassigned, because AdapterVigilServer reads this same list object;
	 * refreshMenu refills it in place instead of replacing it.
	 */
	private List<VigilDvr> _dataListVigilServer = new ArrayList<>();
	private View _mDrawerFragmentView;

	private MainActivity _mainActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registration here is paired with the unregister call in onDetach.
		BusUtils.register(this);

		if (savedInstanceState != null) {
			// On recreation, brings back the last recorded section code, which onSaveInstanceState
			// writes under the same key.
			_mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	/**
	 * Reads the stored sort type, sorts _dataListVigilServer in place through Settings, and marks
	 * only the matching sort button as selected. For a type other than the three handled, the list
	 * keeps its order and the buttons are untouched. It dereferences the sort buttons, so it needs
	 * onCreateView to have run first.
	 */
	public void refreshSortStatus() {
		Log.d(TAG, "refreshSortStatus: ");
		SortType type = Settings.getInstance().getSortType();
		if (type == SortType.TIME) {
			Log.d(TAG, "refreshSortStatus: type = " + type.name());
			Settings.getInstance().sorTime(_dataListVigilServer);
			sortTime.setSelected(true);
			sortAZ.setSelected(false);
			sortZA.setSelected(false);
		} else if (type == SortType.AZ) {
			Log.d(TAG, "refreshSortStatus: type = " + type.name());
			Settings.getInstance().sorAZ(_dataListVigilServer);
			sortAZ.setSelected(true);
			sortTime.setSelected(false);
			sortZA.setSelected(false);
		} else if (type == SortType.ZA) {
			Log.d(TAG, "refreshSortStatus: type = " + type.name());
			Settings.getInstance().sorZA(_dataListVigilServer);
			sortZA.setSelected(true);
			sortTime.setSelected(false);
			sortAZ.setSelected(false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_drawer, container, false);
		// The application object is cast to the app class so that toasts, DVR menus and screen
		// sizes can be reached through _app later.
		_app = (VigilClientApp) getActivity().getApplicationContext();

		_rlVigilServer = view.findViewById(R.id.rl_vigilServer);
		_rlCloud = view.findViewById(R.id.rl_cloud);
		_rlVCM = view.findViewById(R.id.rl_vcm);
		_rlVigilSearch = view.findViewById(R.id.rl_vigilSearch);
		_et_vigilSearch = view.findViewById(R.id.et_vigilSearch);

		sortLL = view.findViewById(R.id.sortLL);
		// The sort row starts hidden; only expanding the server list (click or showLocalDvrList)
		// makes it visible.
		sortLL.setVisibility(View.GONE);
		sortTime = view.findViewById(R.id.sortTime);
		sortTime.setOnClickListener(v -> {
			// Tapping the sort type already in force returns early to avoid a needless re-sort;
			// otherwise the new type is stored and refreshMenu reapplies it through
			// refreshSortStatus.
			if (sortTime.isSelected()) {
				return;
			}
			Settings.getInstance().setSortType(SortType.TIME);
			refreshMenu();
		});
		sortAZ = view.findViewById(R.id.sortAZ);
		sortAZ.setOnClickListener(v -> {
			if (sortAZ.isSelected()) {
				return;
			}
			Settings.getInstance().setSortType(SortType.AZ);
			refreshMenu();
		});
		sortZA = view.findViewById(R.id.sortZA);
		sortZA.setOnClickListener(v -> {
			if (sortZA.isSelected()) {
				return;
			}
			Settings.getInstance().setSortType(SortType.ZA);
			refreshMenu();
		});
		_et_vigilSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's search action runs the search with toasts enabled, and returning
				// true consumes the action; other actions fall through to default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchDVR(true);
					return true;
				}
				return false;
			}
		});

		RelativeLayout rl_configuration = view.findViewById(R.id.rl_configuration);
		RelativeLayout rl_settings = view.findViewById(R.id.rl_settings);
		RelativeLayout rl_exit = view.findViewById(R.id.rl_exit);

		_imgLine = view.findViewById(R.id.img_line);
		_tvVigilServer = view.findViewById(R.id.tv_vigilServer);
		_tvCloud = view.findViewById(R.id.tv_cloud);
		_tvVCM = view.findViewById(R.id.tv_vcm);
		_tvVigilSearch = view.findViewById(R.id.tv_vigilSearch);

		_rlVigilServer.setOnClickListener(this);
		_rlCloud.setOnClickListener(this);
		_rlVCM.setOnClickListener(this);
		_rlVigilSearch.setOnClickListener(this);
		rl_configuration.setOnClickListener(this);
		rl_settings.setOnClickListener(this);
		rl_exit.setOnClickListener(this);
		// The search icon is handled in onClick, where it runs the same search as the keyboard
		// action.
		view.findViewById(R.id.img_search).setOnClickListener(this);

		_lvVigilServer = view.findViewById(R.id.lv_vigilServer);
		_lvVigilServer.setLayoutManager(new LinearLayoutManager(getActivity()));
		_adapterVigilServer = new AdapterVigilServer(getActivity());
		_lvVigilServer.setAdapter(_adapterVigilServer);
		_lvVigilServer.setHasFixedSize(true);
		_lvVigilServer.setItemAnimator(new DefaultItemAnimator());
		_lvVigilServer.setVisibility(View.GONE);
		sortLL.setVisibility(View.GONE);

		_lvCloud = view.findViewById(R.id.lv_cloud);
		_lvCloud.setLayoutManager(new LinearLayoutManager(getActivity()));
		_adapterCloud = new AdapterCloud(getActivity());
		_lvCloud.setAdapter(_adapterCloud);
		_lvCloud.setHasFixedSize(true);
		_lvCloud.setItemAnimator(new DefaultItemAnimator());
		_lvCloud.setVisibility(View.GONE);

		_lvVCM = view.findViewById(R.id.lv_vcm);
		_lvVCM.setLayoutManager(new LinearLayoutManager(getActivity()));
		_adapterVCM = new AdapterVCM(getActivity());
		_lvVCM.setAdapter(_adapterVCM);
		_lvVCM.setHasFixedSize(true);
		_lvVCM.setItemAnimator(new DefaultItemAnimator());
		_lvVCM.setVisibility(View.GONE);

		_lvSearch = view.findViewById(R.id.lv_vigilSearch);
		_lvSearch.setLayoutManager(new LinearLayoutManager(getActivity()));
		_adapterSearch = new AdapterSearch(getActivity());
		_lvSearch.setAdapter(_adapterSearch);
		_lvSearch.setHasFixedSize(true);
		_lvSearch.setItemAnimator(new DefaultItemAnimator());
		_lvSearch.setVisibility(View.GONE);
		// Called last because refreshMenu touches every adapter, header text and sort button
		// assigned above.
		refreshMenu();
		return view;
	}

	/**
	 * Reloads the server, cloud and VCM lists shown in the drawer menu
	 */
	public void refreshMenu() {
		Log.d(TAG, "refreshMenu: ");

		// When Settings has no list at index 0, nothing is refreshed, so the headers, adapters and
		// search results keep their previous state.
		if (Settings.getInstance().getDvrList(0, false) == null) {
			return;
		}
		// Clearing and refilling the existing list keeps the adapter bound to the same object;
		// refreshSortStatus then sorts the fresh copy.
		_dataListVigilServer.clear();
		_dataListVigilServer.addAll(Settings.getInstance().getDvrList(0, false));
		refreshSortStatus();
		// Only hides the sort row for an empty list; showing it is left to the server-list click,
		// so a refresh never expands the row by itself.
		if (_dataListVigilServer == null || _dataListVigilServer.isEmpty()) {
			sortLL.setVisibility(View.GONE);
		}
		// These references are swapped for whatever Settings returns now; the cloud and VCM
		// adapters read the fields at bind time, so the notify calls below pick up the new lists.
		_dataListCloud = Settings.getInstance().getVigilCloud();
		_dataListVCM = Settings.getInstance().getVCMGroup();

		if (_dataListVigilServer != null) {
			// The header text is formatted with the list size, so for seven servers the
			// menu_vigil_server string receives 7.
			String text = getResources().getString(R.string.menu_vigil_server, _dataListVigilServer.size());
			_tvVigilServer.setText(text);
		}

		String text = getResources().getString(R.string.menu_cloud, Settings.getInstance().getVigilCloud().size());
		_tvCloud.setText(text);
		text = getResources().getString(R.string.menu_vcm, Settings.getInstance().getVCMGroup().size());
		_tvVCM.setText(text);

		_adapterVigilServer.notifyDataSetChanged();
		_adapterCloud.notifyDataSetChanged();
		_adapterVCM.notifyDataSetChanged();
		// Reruns the last keyword search without toasts so the results reflect the refreshed data;
		// an empty keyword leaves the previous results as they are.
		searchDVR(false);
	}

	// ------------------------------- Override start ------------------------------//

	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		// Must be called by the host after this fragment is attached. Until it runs,
		// _mDrawerLayout and _mDrawerToggle are null, so closeDrawer does nothing.
		_mDrawerFragmentView = getActivity().findViewById(fragmentId);
		_mDrawerLayout = drawerLayout;
		// A zero color leaves the content under the open drawer without a dimming overlay.
		_mDrawerLayout.setScrimColor(0x00000000);

		_mDrawerToggle = new ActionBarDrawerToggle(getActivity(), _mDrawerLayout, null,
				R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				// Drawer callbacks can arrive while the fragment is not added, when getActivity
				// could be null; the guard skips the state change then.
				if (!isAdded()) {
					return;
				}
				_isOpen = false;
				getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				if (!isAdded()) {
					return;
				}
				_isOpen = true;
				// Reloading on open keeps the counts and login icons current each time the user
				// looks at the drawer.
				refreshMenu();
				getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				// Slides the first child of the drawer layout along with the drawer; for example,
				// a menu width of 300 px and a half-open drawer (offset 0.5) shift it by 150 px.
				_mDrawerLayout.getChildAt(0).setTranslationX(_app.getScreenUtils().getSettingMenuWidth() * slideOffset);
			}
		};


		// syncState is posted so that it runs after the drawer layout has been laid out and has
		// restored its open or closed state.
		_mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				_mDrawerToggle.syncState();
			}
		});


		_mDrawerLayout.setDrawerListener(_mDrawerToggle);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host is kept as a MainActivity for closeApp and request codes; a host of any
			// other class fails here with a ClassCastException.
			_mainActivity = (MainActivity) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Drops the activity reference and undoes the bus registration made in onCreate.
		_mainActivity = null;
		BusUtils.unregister(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_SELECTED_POSITION, _mCurrentSelectedPosition);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Relies on setUp having already created _mDrawerToggle.
		super.onConfigurationChanged(newConfig);
		// Forward the new configuration the drawer toggle component.
		_mDrawerToggle.onConfigurationChanged(newConfig);
	}

	// ------------------------------- Override end ------------------------------//

	@Override
	public void onClick(View view) {

		// Each section header toggles its own list. Expanding one hides the others and the search
		// list, and the sort row is shown only alongside the server list.
		switch (view.getId()) {
			case R.id.rl_vigilServer:
				// With no local servers, a toast is shown and neither the selection nor the
				// visibility changes.
				if (_dataListVigilServer == null || _dataListVigilServer.isEmpty()) {
					_app.getLibraryApp().ToastMessage(R.string.messageNoDvr);
					return;
				}

				_mCurrentSelectedPosition = SELECT_VIGIL_SERVER;

				if (_lvVigilServer.getVisibility() == View.GONE) {
					_lvSearch.setVisibility(View.GONE);
					_lvVigilServer.setVisibility(View.VISIBLE);
					sortLL.setVisibility(View.VISIBLE);
					_lvCloud.setVisibility(View.GONE);
					_lvVCM.setVisibility(View.GONE);
				} else {
					_lvVigilServer.setVisibility(View.GONE);
					sortLL.setVisibility(View.GONE);
				}


				break;

			case R.id.rl_cloud:
				// A group count of one is treated as having no cloud accounts, and only a toast is
				// shown.
				if (Settings.getInstance().getDvrGroup(false).size() == 1) {
					_app.getLibraryApp().ToastMessage(R.string.messageNoCloud);
					return;
				}

				_mCurrentSelectedPosition = SELECT_CLOUD;

				if (_lvCloud.getVisibility() == View.GONE) {
					_lvSearch.setVisibility(View.GONE);
					_lvCloud.setVisibility(View.VISIBLE);
					_lvVigilServer.setVisibility(View.GONE);
					sortLL.setVisibility(View.GONE);
					_lvVCM.setVisibility(View.GONE);
				} else
					_lvCloud.setVisibility(View.GONE);

				break;

			case R.id.rl_vcm: {
				// Checks the VCM list as loaded by the last refreshMenu, not a fresh read from
				// Settings.
				if (_dataListVCM == null || _dataListVCM.isEmpty()) {
					_app.getLibraryApp().ToastMessage(R.string.messageNoVCM);
					return;
				}

				_mCurrentSelectedPosition = SELECT_VCM;

				if (_lvVCM.getVisibility() == View.GONE) {
					_lvVCM.setVisibility(View.VISIBLE);
					_lvSearch.setVisibility(View.GONE);
					_lvVigilServer.setVisibility(View.GONE);
					sortLL.setVisibility(View.GONE);
					_lvCloud.setVisibility(View.GONE);
				} else
					_lvVCM.setVisibility(View.GONE);
			}
			break;
			case R.id.rl_configuration: {
				_mCurrentSelectedPosition = SELECT_CONFIGURATION;
				Intent intent = new Intent();
				intent.setClass(getActivity(), ServerConfigurationActivity.class);
				// Started through the activity, so the result reaches MainActivity's
				// onActivityResult with this request code rather than this fragment.
				getActivity().startActivityForResult(intent, MainActivity.REQUEST_CODE_FOR_SERVER_CONFIGURATION);
			}
			break;
			case R.id.rl_settings: {
				_mCurrentSelectedPosition = SELECT_SETTINGS;

				Intent intent = new Intent();
				intent.setClass(getActivity(), SettingActivity.class);
				getActivity().startActivity(intent);
			}
			break;
			case R.id.rl_exit: {
				_mainActivity.closeApp();
			}
			break;
			// Unlike the other sections, the search list toggles even when it has no results.
			case R.id.rl_vigilSearch:
				_mCurrentSelectedPosition = SELECT_SEARCH;

				if (_lvSearch.getVisibility() == View.GONE) {
					_lvSearch.setVisibility(View.VISIBLE);
					_lvVigilServer.setVisibility(View.GONE);
					sortLL.setVisibility(View.GONE);
					_lvCloud.setVisibility(View.GONE);
					_lvVCM.setVisibility(View.GONE);
				} else
					_lvSearch.setVisibility(View.GONE);

				break;

			case R.id.img_search:
				searchDVR(true);
				break;

		}
	}

	/**
	 * Close drawer layout
	 */
	public void closeDrawer() {
		// Does nothing before setUp has supplied the drawer layout.
		if (_mDrawerLayout != null) {
			_mDrawerLayout.closeDrawer(_mDrawerFragmentView);
		}
	}

	/**
	 * Forces the server list and sort row open without the empty-list toast check made by the
	 * header click.
	 */
	public void showLocalDvrList() {
		_mCurrentSelectedPosition = SELECT_VIGIL_SERVER;

		_lvVigilServer.setVisibility(View.VISIBLE);
		sortLL.setVisibility(View.VISIBLE);
		_lvCloud.setVisibility(View.GONE);
		_lvVCM.setVisibility(View.GONE);
		_lvSearch.setVisibility(View.GONE);
	}

	// ------------------------------- Adapter start ------------------------------//
	private class AdapterVigilServer extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private final LayoutInflater listContainer;
		/**
		 * One buffer per adapter, reset at the start of each bind and reused to build the label
		 * text.
		 */
		private final StringBuffer sb;

		AdapterVigilServer(Context context) {
			listContainer = LayoutInflater.from(context);
			sb = new StringBuffer();
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public long getItemId(int position) {
			// Item ids are the positions themselves, so an id does not follow a server when the
			// list is re-sorted.
			return position;
		}

		@Override
		public int getItemCount() {
			if (_dataListVigilServer == null)
				return 0;
			return _dataListVigilServer.size();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
			View view = listContainer.inflate(R.layout.list_menu_vigil_item, parent, false);
			return new ItemViewHolder(view);
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {

			if (holder instanceof ItemViewHolder) {
				// Captured for the click handler, so a tap opens the menu for the server bound
				// here, passed with index 0.
				final VigilDvr dvr = _dataListVigilServer.get(position);
				ItemViewHolder itemHolder = (ItemViewHolder) holder;

				itemHolder.rl_item.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						_app.showDvrMenu(getActivity(), dvr, 0);
					}
				});

				sb.setLength(0);
				sb.append(_dataListVigilServer.get(position).getDvrName());
				// The site name is appended in parentheses only when it is non-empty and differs
				// from the DVR name ignoring case: "Gate" with site "Depot" becomes "Gate(Depot)",
				// but site "gate" leaves "Gate".
				if (_dataListVigilServer.get(position).getSiteName() != null
						&& !_dataListVigilServer.get(position).getSiteName().isEmpty()
						&& !_dataListVigilServer.get(position).getSiteName().toLowerCase().equals(_dataListVigilServer.get(position).getDvrName().toLowerCase())) {
					sb.append("(");
					sb.append(_dataListVigilServer.get(position).getSiteName());
					sb.append(")");
				}

				// Icon choice: offline when not logged in; the open variant when logged in with
				// push on and the ALARM permission granted; plain online otherwise.
				if (!_dataListVigilServer.get(position).isLoggedIn()) {
					itemHolder.img_login_status.setImageResource(R.drawable.menu_offline);
				} else {
					if (_dataListVigilServer.get(position).isPush() && Permissions.getInstance().checkPermission(Permissions.ALARM, dvr)) {
						itemHolder.img_login_status.setImageResource(R.drawable.menu_online_open);
					} else {
						itemHolder.img_login_status.setImageResource(R.drawable.menu_online);
					}
				}

				itemHolder.tv_name.setText(sb.toString());
			}
		}

		class ItemViewHolder extends RecyclerView.ViewHolder {
			public final TextView tv_name;
			final ImageView img_login_status;
			public final RelativeLayout rl_item;

			ItemViewHolder(View view) {
				super(view);
				tv_name = view.findViewById(R.id.tv_name);
				img_login_status = view.findViewById(R.id.img_login_statue);
				rl_item = view.findViewById(R.id.rl_item);
			}
		}

	}

	/**
	 * Binds the cloud accounts. Adapter position p maps to DVR list index p + 1 in Settings,
	 * because index 0 is the local server list read by refreshMenu.
	 */
	private class AdapterCloud extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private final LayoutInflater listContainer;

		AdapterCloud(Context context) {
			listContainer = LayoutInflater.from(context);
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemCount() {
			if (_dataListCloud == null)
				return 0;
			return _dataListCloud.size();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
			View view = listContainer.inflate(R.layout.list_menu_cloud_item, parent, false);
			return new ItemViewHolder(view);
		}

		@SuppressLint("DefaultLocale")
		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {

			if (holder instanceof ItemViewHolder) {
				ItemViewHolder itemHolder = (ItemViewHolder) holder;

				itemHolder.rl_item.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent();
						intent.setClass(getActivity(), DVRListActivity.class);
						intent.putExtra("ComeFrom", DVRListActivity.FOR_CHOOSE_CLOUD);
						// The position is read when the tap happens, and the + 1 gives the same
						// cloud list index used by the label below.
						intent.putExtra("CloudIndex", holder.getAdapterPosition() + 1);
						getActivity().startActivityForResult(intent, MainActivity.REQUEST_CODE_FOR_CLOUD_DVR);
					}
				});

				// For example, the first cloud account (position 0) is labelled with its name and
				// the size of getDvrList(1, false), as in "Home(3)".
				itemHolder.tv_name.setText(_dataListCloud.get(position).getCloudName() + "(" + Settings.getInstance().getDvrList(position + 1, false).size() + ")");
				itemHolder.tv_account.setText(_dataListCloud.get(position).getEmail());
			}
		}

		class ItemViewHolder extends RecyclerView.ViewHolder {
			public final TextView tv_name;
			final TextView tv_account;
			public final RelativeLayout rl_item;

			ItemViewHolder(View view) {
				super(view);
				tv_name = view.findViewById(R.id.tv_name);
				tv_account = view.findViewById(R.id.tv_account);
				rl_item = view.findViewById(R.id.rl_item);
			}
		}
	}

	/**
	 * Binds VCM groups. Here the group position is passed to getDvrList unchanged with the flag
	 * true, unlike the + 1 offset used for clouds.
	 */
	private class AdapterVCM extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private final LayoutInflater listContainer;
		private final StringBuffer sb;

		AdapterVCM(Context context) {
			listContainer = LayoutInflater.from(context);
			sb = new StringBuffer();
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemCount() {
			return _dataListVCM.size();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
			View view = listContainer.inflate(R.layout.list_menu_vcm_item, parent, false);
			return new ItemViewHolder(view);
		}

		@SuppressLint("DefaultLocale")
		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {

			if (holder instanceof ItemViewHolder) {
				ItemViewHolder itemHolder = (ItemViewHolder) holder;

				itemHolder.rl_item.setOnClickListener(view -> {
					// The user name and password of the tapped group are stored in SPUtils before
					// VCMTreeActivity is started, with the group index passed as an extra.
					SPUtils.getInstance().put("VCM_USER_NAME", _dataListVCM.get(position).getUserName());
					SPUtils.getInstance().put("VCM_PASSWORD", _dataListVCM.get(position).getPassword());
					Intent intent = new Intent();
					intent.setClass(getActivity(), VCMTreeActivity.class);
					intent.putExtra("isForPush", false);
					intent.putExtra("VCMIndex", holder.getAdapterPosition());
					getActivity().startActivityForResult(intent, MainActivity.REQUEST_CODE_FOR_VCM_DVR);
				});

				sb.setLength(0);
				sb.append(_dataListVCM.get(position).getName());
				// The DVR count is appended only when Settings returns a list for this group;
				// otherwise the label is just the group name.
				if (Settings.getInstance().getDvrList(position, true) != null) {
					sb.append("(");
					sb.append(Settings.getInstance().getDvrList(position, true).size());
					sb.append(")");
				}

				itemHolder.tv_name.setText(sb.toString());
			}
		}

		class ItemViewHolder extends RecyclerView.ViewHolder {
			public final TextView tv_name;
			public final RelativeLayout rl_item;

			ItemViewHolder(View view) {
				super(view);
				tv_name = view.findViewById(R.id.tv_name);
				rl_item = view.findViewById(R.id.rl_item);
			}
		}
	}

	/**
	 * Binds search hits, which can mix local, cloud and VCM DVRs; each label ends with a suffix
	 * naming its source.
	 */
	private class AdapterSearch extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private final LayoutInflater listContainer;
		private final StringBuffer sb;

		AdapterSearch(Context context) {
			listContainer = LayoutInflater.from(context);
			sb = new StringBuffer();
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemCount() {
			if (_dataListSearch == null)
				return 0;
			return _dataListSearch.size();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
			View view = listContainer.inflate(R.layout.list_menu_vigil_item, parent, false);
			return new ItemViewHolder(view);
		}

		@SuppressLint("DefaultLocale")
		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {

			if (holder instanceof ItemViewHolder) {
				ItemViewHolder itemHolder = (ItemViewHolder) holder;
				final VigilDvr dvr = _dataListSearch.get(position);

				itemHolder.rl_item.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// A logged-in DVR opens its menu. An offline local DVR that is not VCM is
						// refreshed directly, and every other offline DVR opens the login dialog.
						if (dvr.isLoggedIn()) {
							_app.showDvrMenu(getActivity(), dvr, position);
						} else {
							if (!dvr.isVCM() && dvr.getCloudIndex() == 0) {
								_app.initialize((Activity) getContext());
								// A nonzero refresh counter means a refresh is already running, so
								// only a toast is shown and no new refresh starts.
								if (_app.getLibraryApp()._refreshingDvrCount > 0) {
									_app.getLibraryApp().ToastMessage(com.evvavio.library.R.string.messagerefreshing);
									return;
								}
								String jsonString = null;
								// The JSON for this single DVR is built only when it has
								// registered for push; otherwise null is passed to refreshDvrInfo.
								if (dvr.hasRegisteredForPush()) {
									List<VigilDvr> dvrs = new ArrayList<>();
									dvrs.add(dvr);
									jsonString = _app.getDvrJSONString(dvrs);
								}

								_app.getLibraryApp().refreshDvrInfo(dvr.getCloudIndex(), dvr.getDvrIndex(), true, dvr.isVCM(), jsonString);
							} else {
								DialogLoginDvr loginDvrView = new DialogLoginDvr(_app, getContext(), null, null, false);
								loginDvrView.showDialog(dvr);
							}
						}

					}
				});
				sb.setLength(0);
				sb.append(_dataListSearch.get(position).getDvrName());
				if (_dataListSearch.get(position).getSiteName() != null
						&& !_dataListSearch.get(position).getSiteName().isEmpty()
						&& !_dataListSearch.get(position).getSiteName().toLowerCase().equals(_dataListSearch.get(position).getDvrName().toLowerCase())) {
					sb.append("(");
					sb.append(_dataListSearch.get(position).getSiteName());
					sb.append(")");
				}

				if (!_dataListSearch.get(position).isLoggedIn()) {
					itemHolder.img_login_status.setImageResource(R.drawable.menu_offline);
				} else {
					if (_dataListSearch.get(position).isPush() && Permissions.getInstance().checkPermission(Permissions.ALARM, dvr)) {
						itemHolder.img_login_status.setImageResource(R.drawable.menu_online_open);
					} else {
						itemHolder.img_login_status.setImageResource(R.drawable.menu_online);
					}

					// Only logged-in DVRs get a camera count, appended after any site name, as in
					// "Gate(Depot)(4)".
					if (_dataListSearch.get(position).getCameraList() != null) {
						sb.append("(");
						sb.append(_dataListSearch.get(position).getCameraList().size());
						sb.append(")");
					}
				}
				// Reset first because view holders are recycled; only a VCM DVR with CR support
				// turns it back on.
				itemHolder.img_support_cr.setVisibility(View.GONE);
				// The suffix marks the source: VCM, local (cloud index 0) or cloud, giving for
				// example "Gate(Depot)(4) (Local)".
				if (dvr.isVCM()) {
					sb.append(" (VCM)");
					if (dvr.isCRSupport()) {
						itemHolder.img_support_cr.setVisibility(View.VISIBLE);
					} else {
						itemHolder.img_support_cr.setVisibility(View.GONE);
					}
				} else if (dvr.getCloudIndex() == 0) {
					sb.append(" (Local)");
				} else {
					sb.append(" (Cloud)");
				}


				itemHolder.tv_name.setText(sb.toString());
			}
		}

		class ItemViewHolder extends RecyclerView.ViewHolder {
			public final TextView tv_name;
			final ImageView img_login_status;
			public final RelativeLayout rl_item;
			final ImageView img_support_cr;

			ItemViewHolder(View view) {
				super(view);
				tv_name = view.findViewById(R.id.tv_name);
				img_login_status = view.findViewById(R.id.img_login_statue);
				rl_item = view.findViewById(R.id.rl_item);
				img_support_cr = view.findViewById(R.id.img_support_cr);
			}
		}

	}

	/**
	 * Walks every group returned by getDvrGroup(true) and then by getDvrGroup(false), keeping each
	 * DVR whose alias, DVR name or site name contains the keyword ignoring case. A DVR is added
	 * once even when several fields match, and hits keep group order, so all hits for the true
	 * flag come first.
	 */
	private List<VigilDvr> getSearchResult(String search) {

		List<VigilDvr> dataListSearch = new ArrayList<VigilDvr>();

		boolean[] types = new boolean[2];
		types[0] = true;
		types[1] = false;

		// Both the keyword and the compared fields go through toLowerCase() with the default
		// locale, so the matching is case-insensitive under the same rules.
		String lowerCase = search.toLowerCase();
		for (int m = 0; m < types.length; m++) {
			for (int i = 0; i < Settings.getInstance().getDvrGroup(types[m]).size(); i++) {
				for (int j = 0; j < Settings.getInstance().getDvrGroup(types[m]).get(i).size(); j++) {
					VigilDvr dvr = Settings.getInstance().getDvrGroup(types[m]).get(i).get(j);
					if ((dvr.getAlias() != null && dvr.getAlias().toLowerCase().contains(lowerCase))
							|| (dvr.getDvrName() != null && dvr.getDvrName().toLowerCase().contains(lowerCase))
							|| (dvr.getSiteName() != null && dvr.getSiteName().toLowerCase().contains(lowerCase))) {
						dataListSearch.add(dvr);
					}
				}
			}
		}

		return dataListSearch;
	}

	private void searchDVR(boolean showTip) {
		// Surrounding spaces are trimmed, so a keyword made only of spaces counts as empty.
		String keyword = _et_vigilSearch.getText().toString().trim();

		// For an empty keyword the method returns early, so earlier results and the search header
		// stay as they were; a toast appears only for user-started searches.
		if (keyword.isEmpty()) {
			if (showTip)
				_app.getLibraryApp().ToastMessage(R.string.dvr_search);
			return;
		}

		_dataListSearch = getSearchResult(keyword);

		// Hides the soft keyboard so the results are not covered after a search.
		InputMethodManager imm = (InputMethodManager) _et_vigilSearch.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(_et_vigilSearch.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		_mCurrentSelectedPosition = SELECT_SEARCH;
		_adapterSearch.notifyDataSetChanged();
		// Showing the results collapses the server, cloud and VCM lists and the sort row, in the
		// same way as the search header click.
		_rlVigilSearch.setVisibility(View.VISIBLE);
		_lvVigilServer.setVisibility(View.GONE);
		sortLL.setVisibility(View.GONE);
		_lvCloud.setVisibility(View.GONE);
		_lvVCM.setVisibility(View.GONE);

		// The header shows the number of hits; with no hits it reads 0 and the list itself is
		// hidden below.
		String text = getResources().getString(R.string.menu_search, _dataListSearch.size());
		_tvVigilSearch.setText(text);

		if (_dataListSearch.isEmpty()) {
			_tvVigilSearch.setText(text);
			_lvSearch.setVisibility(View.GONE);
			if (showTip)
				_app.getLibraryApp().ToastMessage(R.string.menu_no_search);
		} else {
			_lvSearch.setVisibility(View.VISIBLE);
		}
	}

	// ------------------------------- Adapter end ------------------------------//
}
