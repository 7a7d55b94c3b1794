package fr.talrira.ui.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import fr.talrira.BeaconService;
import fr.talrira.NotificationService;
import fr.talrira.core.App;
import fr.talrira.core.CameraPermissionActivity;
import fr.talrira.core.Events;
import fr.talrira.core.Locations;
import fr.talrira.core.Requests;
import fr.talrira.core.Version;
import fr.talrira.core.json.builders.SideMenuBuilder;
import fr.talrira.core.json.requests.Facebook;
import fr.talrira.core.json.requests.None;
import fr.talrira.core.json.requests.Offline;
import fr.talrira.core.json.requests.Updater;
import fr.talrira.core.types.Account;
import fr.talrira.core.types.Alert;
import fr.talrira.core.types.Alerts;
import fr.talrira.core.types.Bookmarks;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.Panorama;
import fr.talrira.core.types.Pdf;
import fr.talrira.core.types.People;
import fr.talrira.core.types.Person;
import fr.talrira.core.types.Pictures;
import fr.talrira.core.types.Plannings;
import fr.talrira.core.types.Postcard;
import fr.talrira.core.types.Profile;
import fr.talrira.core.types.SideMenu;
import fr.talrira.core.types.Ticket;
import fr.talrira.core.types.Tickets;
import fr.talrira.core.types.Video;
import fr.talrira.core.types.Web;
import fr.talrira.ui.R;
import fr.talrira.ui.fragments.AccountLoginFragment;
import fr.talrira.ui.fragments.AlertFragment;
import fr.talrira.ui.fragments.BluetoothDialogFragment;
import fr.talrira.ui.fragments.ChatFragment;
import fr.talrira.ui.fragments.DownloadFragment;
import fr.talrira.ui.fragments.EmptyFragment;
import fr.talrira.ui.fragments.EmptyMenuFragment;
import fr.talrira.ui.fragments.ExitFragment;
import fr.talrira.ui.fragments.FacebookLoginFragment;
import fr.talrira.ui.fragments.MainFragment;
import fr.talrira.ui.fragments.MenusFragment;
import fr.talrira.ui.fragments.NotificationFragment;
import fr.talrira.ui.fragments.OptionsFragment;
import fr.talrira.ui.fragments.PolicyChangeFragment;
import fr.talrira.ui.fragments.RatingStoreFragment;
import fr.talrira.ui.fragments.UpdateFragment;
import fr.talrira.ui.fragments.ZoneChangeFragment;
import fr.talrira.ui.views.MissingView;
import fr.talrira.ui.views.SettingsView;
import fr.talrira.ui.widgets.MainDrawerLayout;
import fr.talrira.ui.widgets.RequestFixedWidthImageView;


/**
 * The launcher. A MainDrawerLayout holds the item shown (main_fragment), the side menus of the
 * app and of its zones (menu_fragment, left) and the options of a listing (options_fragment,
 * right). Every item posted as an Item.OverviewEvent or Item.DetailedEvent opens here, and so do
 * the links handed over as the intent's data.
 */
public class MainActivity extends AbstractActivity {

    /**
     * Starts before the store rating is first offered, as many as RatingStoreFragment's "later".
     */
    private static final int RATING_STARTS = 20;

    private OnBackPressedListener mOnBackPressedListener = null;
    /**
     * Side menus of the first screen: the app's own, then one per zone of App.Sources.ZONES.
     */
    private SideMenu.Detailed[] mMenus = null;
    private int mPendingMenus = 0;
    /**
     * True while the first screen loads. An intent received meanwhile waits in mIntent.
     */
    private boolean mLoading = false;
    private Intent mIntent = null;
    /**
     * An item that arrived after the state was saved, shown once the fragments resume.
     */
    private Item.DetailedEvent mDeferred = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final MainDrawerLayout drawer = (MainDrawerLayout) findViewById(R.id.drawer);
        findViewById(R.id.app_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.openDrawer(findViewById(R.id.menu_fragment));
            }
        });
        findViewById(R.id.options_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.openDrawer(Gravity.RIGHT);
                drawer.touchRight();
            }
        });
        // The bar hides like the system bars while a view (the map) asks for full screen.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                final boolean full = (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
                findViewById(R.id.action_bar).setVisibility(full ? View.GONE : View.VISIBLE);
                Events.MAIN.post(full ? FullScreenEvent.ACTIVATED : FullScreenEvent.RESTORED);
            }
        });

        // A recreated activity gets its fragments back from the FragmentManager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.menu_fragment, new EmptyMenuFragment(), EmptyMenuFragment.TAG)
                    .add(R.id.options_fragment, new EmptyFragment(), EmptyFragment.TAG)
                    .commit();
            mIntent = getIntent();
        }

        Events.MAIN.register(this);
        Events.DATA.register(this);
        startNotificationService();

        // Version drops the sticky selection once applied, so NONE may have come and gone.
        if (Version.CURRENT.getDelegate() == None.DATA) {
            onEventMainThread(Events.Sticky.DataSourceSelectionEvent.NONE);
        } else if (getSupportFragmentManager().findFragmentByTag(MenusFragment.TAG) == null) {
            // Queued by Version until a data source is chosen
            mLoading = true;
            requestMenu(0, App.get().getSource());
        }
    }

    /**
     * The geo-notifications service: it fetches the notifications, then re-arms itself.
     */
    private void startNotificationService() {
        startService(new Intent(this, NotificationService.class));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (mLoading) {
            mIntent = intent;
        } else {
            handleIntent(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Locations.LISTENER.register();
        Events.GEOLOCATION.register(this);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        if (mDeferred != null) {
            final Item.DetailedEvent event = mDeferred;
            mDeferred = null;
            onEventMainThread(event);
        }
    }

    @Override
    protected void onPause() {
        Events.GEOLOCATION.unregister(this);
        Locations.LISTENER.unregister();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Events.MAIN.unregister(this);
        Events.DATA.unregister(this);
        super.onDestroy();
    }

    public void setOnBackPressedListener(OnBackPressedListener listener) {
        mOnBackPressedListener = listener;
    }

    /**
     * Back goes, in order, to the listener (a web view's history), the open drawers, the back
     * stack, and last to the exit dialog.
     */
    @Override
    public void onBackPressed() {
        final MainDrawerLayout drawer = (MainDrawerLayout) findViewById(R.id.drawer);
        final FragmentManager manager = getSupportFragmentManager();
        if (mOnBackPressedListener != null && mOnBackPressedListener.onBackPressed()) {
            return;
        } else if (drawer.isDrawerOpen(Gravity.LEFT) || drawer.isDrawerOpen(Gravity.RIGHT)) {
            drawer.closeDrawers();
        } else if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
        } else {
            new ExitFragment().show(manager, ExitFragment.TAG);
        }
    }

    private void requestMenu(final int index, final String source) {
        Version.CURRENT.requestItem(source, null, source + ":/", new Requests.ItemEventCreator<SideMenu.Detailed>() {
            @Override
            public Events.Event success(int requestId, SideMenu.Detailed menu) {
                return new MenuEvent(MainActivity.this, true, menu, index);
            }

            @Override
            public Events.Event failure(int requestId) {
                return new MenuEvent(MainActivity.this, false, null, index);
            }
        });
    }

    /**
     * The app's menu (index 0) brings the zones, whose menus are asked for next; a zone menu that
     * fails stays a Missing placeholder, which MenusFragment asks for again when going online.
     */
    public void onEventMainThread(MenuEvent event) {
        if (event.activity != this || isFinishing()) {
            return;
        }
        if (event.requestId == 0) {
            if (!event.success) {
                mLoading = false;
                if (Version.CURRENT.getDelegate() == Offline.DATA) {
                    startActivity(new Intent(this, BrokenDataSourceActivity.class));
                    finish();
                } else {
                    ((ViewGroup) findViewById(R.id.main_fragment)).addView(new MissingView(this, null, null));
                }
                return;
            }
            final SideMenu.Zone[] zones = App.Sources.ZONES.get();
            mMenus = new SideMenu.Detailed[zones.length + 1];
            mMenus[0] = event.item;
            mPendingMenus = zones.length;
            for (int i = 0; i < zones.length; i++) {
                mMenus[i + 1] = SideMenuBuilder.createMissingSideMenu(zones[i]);
                requestMenu(i + 1, zones[i].label);
            }
        } else {
            if (event.success) {
                mMenus[event.requestId] = event.item;
            }
            mPendingMenus--;
        }
        if (mPendingMenus == 0) {
            showFirstScreen();
        }
    }

    /**
     * The menus, the home of the zone the user is in (else the app's home), the start-up banner
     * and the update check.
     */
    private void showFirstScreen() {
        final MenusFragment menus = new MenusFragment();
        menus.setItems(mMenus);
        getSupportFragmentManager().beginTransaction().replace(R.id.menu_fragment, menus, MenusFragment.TAG).commit();
        final MainDrawerLayout drawer = (MainDrawerLayout) findViewById(R.id.drawer);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.LEFT);
        findViewById(R.id.app_button).setVisibility(View.VISIBLE);
        drawer.hintLeft();

        final String source = App.Sources.ZONES.getSourceFromLocation();
        SideMenu.Detailed home = mMenus[0];
        for (SideMenu.Detailed menu : mMenus) {
            if (source.equals(menu.getSource()) && !(menu instanceof Item.Missing)) {
                home = menu;
            }
        }
        mLoading = false;
        Events.DATA.post(new Item.OverviewEvent(home.getContent().get(0), null, true));
        Events.MAIN.post(Updater.CheckForUpdateEvent.STARTUP);
        showStartupDialogs();
        startBeacons();

        final String image = App.Banner.STARTUP.getImageUrl();
        if (image != null) {
            final RequestFixedWidthImageView banner = (RequestFixedWidthImageView) findViewById(R.id.banner);
            banner.setVisibility(View.VISIBLE);
            banner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    banner.setVisibility(View.GONE);
                    open(String.valueOf(App.Banner.STARTUP.getLinkTarget()));
                }
            });
            // Hidden once shown for its duration
            banner.setBitmapAsync(image, false, (View) banner.getParent(), new RequestFixedWidthImageView.Callback() {
                @Override
                public void onAsyncBitmapDone(boolean success) {
                    banner.setVisibility(View.GONE);
                }
            }, App.Banner.STARTUP.getDuration());
        }
    }

    /**
     * New terms of use (their date differs from the one last seen) and, once RATING_COOLDOWN
     * starts have gone by without an answer, the store rating.
     */
    private void showStartupDialogs() {
        final String terms = App.API.DATE_USER_TERMS.get(App.get().getSource());
        if (terms != null && !terms.equals(App.get().getViewDateUserTerms())) {
            new PolicyChangeFragment().show(getSupportFragmentManager(), PolicyChangeFragment.TAG);
        }
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (!prefs.getBoolean("RATING_ALREADY", false)) {
            final int cooldown = prefs.getInt("RATING_COOLDOWN", RATING_STARTS) - 1;
            if (cooldown > 0) {
                prefs.edit().putInt("RATING_COOLDOWN", cooldown).apply();
            } else {
                new RatingStoreFragment().show(getSupportFragmentManager(), RatingStoreFragment.TAG);
            }
        }
    }

    /**
     * An app with beacons asks once to turn Bluetooth on, then starts BeaconService (which re-arms
     * itself, and stops while Bluetooth is off).
     */
    private void startBeacons() {
        if (!App.get().useBeacons()) {
            return;
        }
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (adapter != null && !adapter.isEnabled() && !prefs.getBoolean("BLUETOOTH_ALREADY", false)) {
            final BluetoothDialogFragment dialog = new BluetoothDialogFragment();
            dialog.setCallback(new BluetoothDialogFragment.Callback() {
                @Override
                public void onDialogClose() {
                    startService(new Intent(MainActivity.this, BeaconService.class));
                }
            });
            dialog.show(getSupportFragmentManager(), BluetoothDialogFragment.TAG);
        } else {
            startService(new Intent(this, BeaconService.class));
        }
    }

    /**
     * A notification message and/or a link: an item full id ("source:/path"), a URL that another
     * app opens, or a web page.
     */
    private void handleIntent(Intent intent) {
        if (intent.hasExtra("NOTIFICATION_MESSAGE")) {
            final NotificationFragment fragment = new NotificationFragment();
            fragment.setArguments(intent.getExtras());
            fragment.show(getSupportFragmentManager(), NotificationFragment.TAG);
        }
        if (intent.getData() != null) {
            open(intent.getDataString());
        }
    }

    private void open(String link) {
        final Intent intent = Web.Utils.getIntent(link);
        final Item.Overview overview = Web.Utils.getOverview(link);
        if (intent != null) {
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
            }
        } else if (overview != null) {
            Events.DATA.post(new Item.OverviewEvent(overview, null));
        } else if (link.startsWith("http")) {
            Events.MAIN.post(new Item.DetailedEvent(Version.CURRENT.createWeb(App.get().getSource(), null, "web", link, link, false), null));
        }
    }

    public void onEventMainThread(Events.Sticky.DataSourceSelectionEvent event) {
        if (event == Events.Sticky.DataSourceSelectionEvent.NONE && !isFinishing()) {
            startActivity(new Intent(this, NoDataActivity.class));
            finish();
        }
    }

    public void onEventMainThread(Events.Sticky.GooglePlayServicesErrorEvent event) {
        Events.MAIN.pop(Events.Sticky.GooglePlayServicesErrorEvent.class);
        new AlertDialog.Builder(this)
                .setMessage(getResources().getStringArray(R.array.play_services_errors)[event.ordinal()])
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public void onEventMainThread(Facebook.NeedCredentialEvent event) {
        final FacebookLoginFragment fragment = new FacebookLoginFragment();
        final Bundle args = new Bundle();
        args.putInt("REQUEST_ID", event.requestId);
        fragment.setArguments(args);
        fragment.show(event.fragment.getChildFragmentManager(), FacebookLoginFragment.TAG);
    }

    public void onEventMainThread(Requests.SubmitEvent event) {
        Toast.makeText(this, event.isPicture
                ? (event.success ? R.string.picture_sent : R.string.picture_not_sent)
                : (event.success ? R.string.comment_sent : R.string.comment_not_sent), Toast.LENGTH_LONG).show();
    }

    public void onEventMainThread(Locations.Event event) {
        final App.Sources.ZoneChange change = App.Sources.ZONES.getSourceChangeFromLocation();
        if (change != null) {
            final ZoneChangeFragment fragment = new ZoneChangeFragment();
            final Bundle args = new Bundle();
            ZoneChangeFragment.saveToBundle(args, change.previousSource, change.currentSource);
            fragment.setArguments(args);
            fragment.show(getSupportFragmentManager(), ZoneChangeFragment.TAG);
        }
    }

    /**
     * Resolves an overview into its detailed item, shown by the handler below. A prebuilt item is
     * already detailed.
     */
    public void onEventMainThread(final Item.OverviewEvent event) {
        if (openAccount(event)) {
            return;
        }
        if (openPeopleOrChat(event)) {
            return;
        }
        if (openAccountList(event)) {
            return;
        }
        // PDF and postcard items have no detailed form: they open in another app or activity.
        if (event.item instanceof Pdf.Overview) {
            try {
                startActivity(Pdf.Utils.getIntent(((Pdf.Overview) event.item).getPdfUrl()));
            } catch (ActivityNotFoundException e) {
            }
            opened(event);
            return;
        }
        if (event.item instanceof Postcard.Overview) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                startActivity(new Intent(this, CameraPermissionActivity.class).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
            } else {
                startActivity(new Intent(this, PostcardActivity.class).putExtra("url", ((Postcard.Overview) event.item).getPostcardFramesUrl()));
            }
            opened(event);
            return;
        }
        if (event.item instanceof Item.Prebuilt) {
            onEventMainThread(new Item.DetailedEvent((Item.Detailed) event.item, event.parent, event.success, event.clear));
            return;
        }
        Version.CURRENT.requestItem(event.item.getSource(), event.parent == null ? null : event.parent.getFullId(),
                event.item.getFullId(), MainActivity.<Item.Detailed>showing(event));
    }

    /**
     * What a request for the item of an overview posts: the detailed item to show, or the
     * overview's failure callback.
     */
    private static <T extends Item.Detailed> Requests.ItemEventCreator<T> showing(final Item.OverviewEvent event) {
        return new Requests.ItemEventCreator<T>() {
            @Override
            public <D extends T> Events.Event success(int requestId, D item) {
                return new Item.DetailedEvent(item, event.parent, event.success, event.clear);
            }

            @Override
            public Events.Event failure(int requestId) {
                return new FailureEvent(event.failure);
            }
        };
    }

    /**
     * The account lists (bookmarks, plannings, one planning, tickets, alerts) are built by their
     * managers from what they store and sync, not asked for from the content API. A ticket opens
     * its downloaded PDF and an alert its AlertFragment. False for any other item.
     */
    private boolean openAccountList(final Item.OverviewEvent event) {
        final Item.Overview item = event.item;
        final Requests.ItemEventCreator<Listing.Detailed> creator = showing(event);
        if (item instanceof Bookmarks.Overview) {
            Bookmarks.Data.MANAGER.request(item.getSource(), item.getFullId(), item.getName(), true, creator);
        } else if (item instanceof Plannings.Overview) {
            Plannings.Data.MANAGER.requestAll(item.getName(), true, creator);
        } else if (item instanceof Plannings.PlanningOverview) {
            Plannings.Data.MANAGER.request((Plannings.PlanningOverview) item, creator);
        } else if (item instanceof Tickets.Overview) {
            Tickets.Data.MANAGER.request(item.getName(), true, creator);
        } else if (item instanceof Alerts.Overview) {
            Alerts.Data.MANAGER.request(item.getName(), true, creator);
        } else if (item instanceof Ticket.Overview) {
            try {
                startActivity(Pdf.Utils.getIntent(((Ticket.Overview) item).getFile()));
            } catch (ActivityNotFoundException e) {
            }
            opened(event);
        } else if (item instanceof Alert.Overview) {
            if (!getSupportFragmentManager().isStateSaved()) {
                final AlertFragment alert = new AlertFragment();
                final Bundle args = new Bundle();
                AlertFragment.saveToBundle(args, (Alert.Overview) item);
                alert.setArguments(args);
                alert.show(getSupportFragmentManager(), AlertFragment.TAG);
            }
            opened(event);
        } else {
            return false;
        }
        return true;
    }

    /** An overview opened here, with no request: its success callback runs at once. */
    private static void opened(Item.OverviewEvent event) {
        if (event.success != null) {
            event.success.run();
        }
    }

    /**
     * The account entries are built here, not asked for: log out signs out; without a signed-in
     * user the account and its features (but the alerts, which the guide's own credentials list)
     * open the sign-in dialog, which posts the overview again once signed in; with one, the
     * account listing and the profile are shown.
     */
    private boolean openAccount(Item.OverviewEvent event) {
        final Item.Overview item = event.item;
        if (item instanceof Account.Logout.Overview) {
            Account.Connection.MANAGER.disconnect();
        } else if (!(item instanceof Account.Overview || item instanceof Account.Feature) || item instanceof Alerts) {
            return false;
        } else if (Account.Connection.MANAGER.getUser() == null) {
            final FragmentManager manager = getSupportFragmentManager();
            if (!manager.isStateSaved() && manager.findFragmentByTag(AccountLoginFragment.TAG) == null) {
                final AccountLoginFragment fragment = new AccountLoginFragment();
                final Bundle args = new Bundle();
                args.putBundle("OVERVIEW", item.toBundle());
                fragment.setArguments(args);
                fragment.show(manager, AccountLoginFragment.TAG);
            }
        } else if (item instanceof Account.Overview) {
            onEventMainThread(new Item.DetailedEvent(((Account.Overview) item).getDetails(), event.parent, event.success, event.clear));
            return true;
        } else if (item instanceof Profile.Overview) {
            onEventMainThread(new Item.DetailedEvent(((Profile.Overview) item).getDetails(), event.parent, event.success, event.clear));
            return true;
        } else {
            return false;
        }
        opened(event);
        return true;
    }

    public void onEventMainThread(FailureEvent event) {
        if (event.callback != null) {
            event.callback.run();
        }
    }

    /**
     * Shows the item in a new MainFragment, with the options of a listing in the right drawer. The
     * previous item goes to the back stack unless the event clears it or the item keeps no history.
     */
    public void onEventMainThread(Item.DetailedEvent event) {
        if (openOutside(event.item)) {
            if (event.callback != null) {
                event.callback.run();
            }
            return;
        }
        final FragmentManager manager = getSupportFragmentManager();
        if (manager.isStateSaved()) {
            mDeferred = event;
            return;
        }
        final Item.Detailed item = event.item;
        final MainFragment main = new Main();
        main.setItem(item, event.parent);
        final Fragment options;
        if (item instanceof Listing.Detailed) {
            options = new OptionsFragment();
            options.setTargetFragment(main, 0);
        } else {
            options = new EmptyFragment();
        }
        if (event.clear) {
            manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        final FragmentTransaction transaction = manager.beginTransaction()
                .replace(R.id.main_fragment, main, MainFragment.TAG)
                .replace(R.id.options_fragment, options, options instanceof OptionsFragment ? OptionsFragment.TAG : EmptyFragment.TAG);
        if (!event.clear && manager.findFragmentByTag(MainFragment.TAG) != null
                && !(item instanceof Item.ConfigurableHistory && ((Item.ConfigurableHistory) item).isHistoryDisabled())) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
        if (event.callback != null) {
            event.callback.run();
        }
        if (!mLoading && mIntent != null) {
            final Intent intent = mIntent;
            mIntent = null;
            handleIntent(intent);
        }
    }

    /**
     * The start-up update check found data or maps to fetch: the same arguments as the settings
     * screen gives (all sources' URLS and SIZES with START_/END_<source> ranges, one MAP_ entry per
     * source), to UpdateFragment for an update, else to DownloadFragment unless the user refused.
     */
    public void onEventMainThread(Updater.UpdateAvailableEvent event) {
        final FragmentManager manager = getSupportFragmentManager();
        if (!event.startup || manager.isStateSaved() || (!event.update
                && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("DOWNLOAD_USER_DISCARD", false))) {
            return;
        }
        final Bundle args = SettingsView.downloadArguments(event);
        final DialogFragment dialog = event.update ? new UpdateFragment() : new DownloadFragment();
        dialog.setArguments(args);
        dialog.show(manager, event.update ? UpdateFragment.TAG : DownloadFragment.TAG);
    }

    /**
     * The items that no view shows: a route stage's pictures in PicturesActivity, a video in the
     * app that plays its URL, a panorama full screen in PanoramaActivity.
     */
    private boolean openOutside(Item.Detailed item) {
        if (item instanceof Panorama.Detailed) {
            startActivity(new Intent(this, PanoramaActivity.class)
                    .putExtra("URL", ((Panorama.Detailed) item).getUrl()).putExtra("NAME", item.getName()));
            return true;
        }
        if (item instanceof Pictures.Detailed) {
            final Pictures.Detailed pictures = (Pictures.Detailed) item;
            startActivity(new Intent(this, PicturesActivity.class)
                    .putExtra("URLS", pictures.getPictureUrls())
                    .putExtra("NAMES", pictures.getPictureNames()));
            return true;
        }
        if (item instanceof Video.Detailed) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(((Video.Detailed) item).getUrl())));
            } catch (ActivityNotFoundException e) {
            }
            return true;
        }
        return false;
    }

    /**
     * The people of the account are built on the device (People.Data), not asked for; a person
     * opens the conversation with them (ChatFragment).
     */
    private boolean openPeopleOrChat(Item.OverviewEvent event) {
        if (event.item instanceof People.Overview) {
            onEventMainThread(new Item.DetailedEvent(People.Data.MANAGER.get(), event.parent, event.success, event.clear));
            return true;
        }
        if (!(event.item instanceof Person.Overview)) {
            return false;
        }
        final Bundle args = new Bundle();
        ChatFragment.saveToBundle(args, (Person.Overview) event.item);
        final ChatFragment chat = new ChatFragment();
        chat.setArguments(args);
        chat.show(getSupportFragmentManager(), ChatFragment.TAG);
        opened(event);
        return true;
    }

    public void onEventMainThread(Item.NavigationEvent event) {
        ((TextView) findViewById(R.id.title)).setText(event.item.getName());
        if (event.item instanceof Listing.Detailed) {
            ((MainDrawerLayout) findViewById(R.id.drawer)).hintRight();
        }
    }

    public interface OnBackPressedListener {
        /**
         * @return true when the press is consumed
         */
        boolean onBackPressed();
    }

    /**
     * Posted on Events.MAIN when the decor view enters or leaves full screen.
     */
    public enum FullScreenEvent implements Events.Event {
        ACTIVATED,
        RESTORED
    }

    /**
     * A MainFragment that shows a MissingView for an item no view is made for.
     */
    public static class Main extends MainFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View view = super.onCreateView(inflater, container, savedInstanceState);
            return view != null ? view : new MissingView(getActivity(), mItem, this);
        }
    }

    /**
     * The answer to a side menu request of one activity; requestId is the menu's index.
     */
    private static class MenuEvent extends Requests.ItemEvent<SideMenu.Detailed> {
        private final MainActivity activity;

        MenuEvent(MainActivity activity, boolean success, SideMenu.Detailed menu, int index) {
            super(success, menu, index);
            this.activity = activity;
        }
    }

    private static class FailureEvent implements Events.Event {
        private final Runnable callback;

        FailureEvent(Runnable callback) {
            this.callback = callback;
        }
    }
}
