/*
 * Runs an editing board for one profile's overlays. Overlay types are dragged from a sliding side
 * menu onto a DragLayer, and each drop becomes an OverlayHolder child of that layer plus a
 * database row tagged with the profile id. Drops are routed by type: widgets go through the system
 * widget picker and an optional configure screen, shortcuts through a chain of picker activities,
 * and other types are built at once. The picker routes finish in onActivityResult, using the drop
 * point saved in mDroppedOverlayLocation. Each overlay keeps separate portrait and landscape
 * positions and sizes, clamped to the screen, and rotation switches every holder to the matching
 * set. Holder callbacks persist edits and removals, keep one holder in operation mode, and pass
 * settings edits out and back through a DirtyTable key.
 */
package ck.billgo.overlay.activity;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import ck.billgo.overlay.R;
import ck.billgo.overlay.config.Consts;
import ck.billgo.overlay.config.Overlays.OverlayType;
import ck.billgo.overlay.config.Preferences;
import ck.billgo.overlay.database.OverlaysTableHandler;
import ck.billgo.overlay.fragment.dialog.NexusRotateDialogFragment;
import ck.billgo.overlay.log.OLog;
import ck.billgo.overlay.model.DirtyTable;
import ck.billgo.overlay.model.DragManager;
import ck.billgo.overlay.model.OverlayViewFactory;
import ck.billgo.overlay.model.Utils;
import ck.billgo.overlay.model.adapter.OverlayTypesAdapter;
import ck.billgo.overlay.model.drag.DragHandler;
import ck.billgo.overlay.model.dto.Overlay;
import ck.billgo.overlay.view.OverlayHolder;
import ck.billgo.overlay.view.drag.DragLayer;
import ck.billgo.overlay.view.overlays.BaseOverlayView;
import ck.billgo.overlay.view.overlays.ShortcutView;

import java.util.ArrayList;

/**
 * Activity that operates the overlay board, allowing it to edit overlays.
 * This activity can be called from both successes of creating a new profile or
 * from editing an existing profile. The profile id is passed to this activity
 * as an extra, and overlays will be then mapped to the profile id.
 */
public class ProfileOverlaysActivity extends Activity implements DragHandler.OnDragCallback,
        OverlayHolder.OverlayHolderCallback, DragManager.DragManagerCallback {
    /**
     * Also serves as the prefix of the public extra keys, so those keys stay distinct from extras
     * used by other classes.
     */
    private static final String TAG = ProfileOverlaysActivity.class.getSimpleName();
    
    /** Extra used to determine whether or not we are editing overlays or not */
    public static final String 
            START_IN_EDIT_MODE_EXTRA = TAG + "START_IN_EDIT_MODE_EXTRA",
            PROFILE_ID_EXTRA = TAG + "PROFILE_ID_EXTRA",
            OVERLAY_EDITED = TAG + "OVERLAY_EDITED";
    
    /** Application identifiers */
    private static final int 
            REQUEST_PICK_APPLICATION = 6,
            REQUEST_PICK_SHORTCUT = 7,
            REQUEST_CREATE_SHORTCUT = 1,
            REQUEST_FINALIZE_SHORTCUT = 147;
    
    /** Settings identifiers */
    private static final int REQUEST_SETTINGS = 500;
    
    //Other fields
    private DragLayer mDragLayer;
    /**
     * Given to every OverlayHolder it creates and told about orientation changes, so holders share
     * one drag controller.
     */
    private DragManager mDragManager;
    private OverlayViewFactory mOverlayViewFactory;
    
    private LinearLayout mSideMenu;
    /**
     * Pixel width of the side menu list. It is the left edge of the drop target and also the
     * distance the menu slides when it opens or closes.
     */
    private int mSideMenuWidth;
    
    private ListView mSideMenuList;
    
    /**
     * Drives drags out of the side menu list. It is given to the list adapter and the drag layer,
     * and it reports back through the OnDragCallback methods below.
     */
    private DragHandler mDragHandler;
    /**
     * Last drop point reported by onDroppedWithinDropTarget. It is kept as a field because the
     * widget and shortcut routes only create their overlay after one or more picker activities
     * return, and they still read this point to place it.
     */
    private Point mDroppedOverlayLocation = new Point();
    
    private AppWidgetManager mAppWidgetManager;
    private AppWidgetHost mAppWidgetHost;
    
    /**
     * mIsMenuOpen starts true. The button passes it to makeSidebarAnimation, where true means
     * close, so each press toggles the menu.
     */
    private boolean mIsMenuOpen = true,
                    mIsInEditMode/*When false, it means we are adding*/;
    
    private Button mSideMenuButton;
    private View mDragLayerHint;
    
    /**
     * Stays 0 when the launching intent has no extras. Every inserted row is stamped with this id.
     */
    private int mProfileId;
    
    private Preferences mPrefs;
    private NexusRotateDialogFragment mNexusRotateDialogFragment;
    
    /**
     * Index 0 is compared against x and index 1 against y in the current orientation. The clamp
     * swaps them to bound the other orientation's coordinates, and the array is re-read after each
     * rotation.
     */
    private int[] mScreenDimentions;
    
    /**
     * Holds a Configuration.ORIENTATION_* value. It chooses which coordinate set is written to
     * layout params when an overlay is created, loaded or clamped.
     */
    private int mOrientation;
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
    		// Specific to first initialization
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.profile_overlays);
        // Must come before the edit-mode load below, which needs the drag layer, factory, widget
        // host, orientation and screen size that this sets up.
        this.initComponents();
        
        // Next we should check here if this is a new profile and new overlays/we are editing an existing profile
        final Bundle extras = this.getIntent().getExtras();
        if(extras != null) {
            // Bundle.getInt returns 0 and getBoolean returns false when a key is missing, so a
            // bare intent means adding overlays to profile 0.
            this.mProfileId = extras.getInt(PROFILE_ID_EXTRA);
            this.mIsInEditMode = extras.getBoolean(START_IN_EDIT_MODE_EXTRA);
            
            OLog.i(TAG, (this.mIsInEditMode ? "Editing" : "Adding") + " overlays for profile id: " + this.mProfileId);
            
            if(this.mIsInEditMode) {
                // Loaded overlays go through createOverlayFromData, which neither inserts rows nor
                // shows the dialog, so mPrefs being set afterwards is harmless here.
                this.pullOverlaysFromDatabase();
            }
        }
        
        // Initialize other things
        this.mDragManager.setDragManagerCallback(this);
        this.mPrefs = Preferences.from(this);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        // Hosted widgets receive updates only between startListening and stopListening, so live
        // widget content is limited to the visible period.
        this.mAppWidgetHost.startListening();
        // The placement clamp subtracts Utils.sStatusbarHeight from the usable height, so this
        // runs on each start, before any drop can be placed.
        Utils.setStatusbarHeight(this);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        this.mAppWidgetHost.stopListening();
    }

    private void initComponents() {
        // Initialize main parts of the layout
        this.mDragLayer = (DragLayer) this.findViewById(R.id.profile_overlays_drag_layer);
        this.mSideMenu = (LinearLayout) this.findViewById(R.id.profile_overlays_layout_side_menu);
        this.mSideMenuList = (ListView) this.findViewById(R.id.profile_overlays_side_menu_list);
        this.mDragLayerHint = this.findViewById(R.id.profile_overlays_view_entered_hint);
        this.mSideMenuButton = (Button) this.findViewById(R.id.profile_overlays_side_menu_button);
        
        //Necessary init stuff
        this.mDragHandler = new DragHandler(this);
        this.mDragManager = new DragManager(this);
        this.mOverlayViewFactory = new OverlayViewFactory(this);
        
        this.mDragLayer.setDragHandler(this.mDragHandler);
        this.mSideMenuList.setAdapter(new OverlayTypesAdapter(this, this.mDragHandler, this.mOverlayViewFactory));
        
        this.mAppWidgetManager = AppWidgetManager.getInstance(this);
        this.mAppWidgetHost = new AppWidgetHost(this, R.id.APPWIDGET_HOST_ID);
        
        // Read from layout params, so the list needs a fixed pixel width in the layout;
        // MATCH_PARENT or WRAP_CONTENT would give -1 or -2 here.
        this.mSideMenuWidth = this.mSideMenuList.getLayoutParams().width;
        // Tells the drag handler where the drop area starts, which is just right of the side menu.
        this.mDragHandler.setDropTargetBeginning(this.mSideMenuWidth);
        this.mDragHandler.setOnDragCallback(this);
        
        this.mScreenDimentions = Utils.getScreenDimentions(this);
        this.mOrientation = this.getResources().getConfiguration().orientation;
            
        this.mSideMenuButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                // Toggles on the press itself. Returning false lets the button still receive the
                // rest of the gesture.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    ProfileOverlaysActivity.this.makeSidebarAnimation(ProfileOverlaysActivity.this.mIsMenuOpen);
                }
                
                return false;
            }
        });
    }
    
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // Called when the activity handles the rotation itself instead of being recreated, so
        // existing holders must be moved here by hand.
        super.onConfigurationChanged(newConfig);
        
        // Any rotate dialog was built with the old orientation as its argument, so it is dismissed
        // rather than left stale.
        this.dismissNexusDialog();
        
        if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            OLog.d(TAG, "Orientation = LANDSCAPE");
            
            this.mOrientation = Configuration.ORIENTATION_LANDSCAPE;
            
            final int numberOfChildren = this.mDragLayer.getChildCount();
            for(int childIndex = 0; childIndex < numberOfChildren; childIndex++) {
                final View view = this.mDragLayer.getChildAt(childIndex);
                // Only OverlayHolder children are repositioned; other children of the drag layer,
                // such as the hint view, keep their layout.
                if(view instanceof OverlayHolder) {
                    final OverlayHolder overlayHolder = (OverlayHolder) view;
                    final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) overlayHolder.getLayoutParams();
                    // Each holder switches to its stored landscape position and size. No clamping
                    // happens here, because the values were already clamped for landscape when
                    // they were saved.
                    params.leftMargin = (int) overlayHolder.getOverlayData().getLocationXLand();
                    params.topMargin = (int) overlayHolder.getOverlayData().getLocationYLand();
                    params.width = overlayHolder.getOverlayData().getWidthLand();
                    params.height = overlayHolder.getOverlayData().getHeightLand();
                    overlayHolder.setLayoutParams(params);
                }
            }
        } else {
            OLog.d(TAG, "Orientation = PORTRAIT");
            
            this.mOrientation = Configuration.ORIENTATION_PORTRAIT;
            
            final int numberOfChildens = this.mDragLayer.getChildCount();
            for(int childIndex = 0; childIndex < numberOfChildens; childIndex++) {
                final View view = this.mDragLayer.getChildAt(childIndex);
                if(view instanceof OverlayHolder) {
                    final OverlayHolder overlayHolder = (OverlayHolder) view;
                    final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) overlayHolder.getLayoutParams();
                    params.leftMargin = (int) overlayHolder.getOverlayData().getLocationX();
                    params.topMargin = (int) overlayHolder.getOverlayData().getLocationY();
                    params.width = overlayHolder.getOverlayData().getWidth();
                    params.height = overlayHolder.getOverlayData().getHeight();
                    overlayHolder.setLayoutParams(params);
                }
            }
        }
        
        // Store new screen dimentions to allow rotation
        this.mScreenDimentions = Utils.getScreenDimentions(this);
        
        // Refreshing mScreenDimentions just before this keeps later clamps using the new
        // orientation's width and height.
        this.mDragManager.updateOrientation(this.mOrientation == Configuration.ORIENTATION_LANDSCAPE);
    }
    
    private void pullOverlaysFromDatabase() {
        // Each returned row is rebuilt as a view only. Its id is kept, so later updates and
        // deletes address the same row.
        final OverlaysTableHandler overlaysTableHandler = OverlaysTableHandler.getInstance(this);
        final ArrayList<Overlay> overlays = overlaysTableHandler.queryByProfileId(this.mProfileId);
        
        for(final Overlay overlay : overlays) {
            this.createOverlayFromData(overlay);
        }
    }
    
    private void selectWidget() {
        // The id is allocated before the picker opens because the picker binds the chosen provider
        // to it. If the user cancels, onActivityResult frees it.
        final int newAppWidgetId = this.mAppWidgetHost.allocateAppWidgetId();
        
        final Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, newAppWidgetId);
        // Empty custom-info and custom-extras lists are attached so the picker offers no entries
        // beyond installed widget providers.
        this.addEmptyData(intent);
        
        this.startActivityForResult(intent, R.id.REQUEST_PICK_APPWIDGET);
    }
    
    void addEmptyData(final Intent pickIntent) {
        final ArrayList<AppWidgetProviderInfo> customInfo = new ArrayList<AppWidgetProviderInfo>();
        pickIntent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_INFO, customInfo);
        final ArrayList<Bundle> customExtras = new ArrayList<Bundle>();
        pickIntent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_EXTRAS, customExtras);
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // First stage handles widget and settings results. The switch further down is a second,
        // independent stage for the shortcut request codes.
        if(requestCode == R.id.REQUEST_PICK_APPWIDGET || requestCode == R.id.REQUEST_CREATE_APPWIDGET) {
            if(resultCode == RESULT_OK) {
                if(requestCode == R.id.REQUEST_PICK_APPWIDGET) {
                    // A picked widget may still need its configure activity before it can be
                    // shown.
                    this.configureWidget(data);
                } else if(requestCode == R.id.REQUEST_CREATE_APPWIDGET) {
                    this.createNewWidgetOverlay(data);
                }
            } else if (resultCode == RESULT_CANCELED && data != null) {
                // -1 is the default for a missing id. Only a real id is handed back to the host,
                // so a cancelled pick or configure does not leave an allocated id behind.
                final int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
                if (appWidgetId != -1) {
                    this.mAppWidgetHost.deleteAppWidgetId(appWidgetId);
                }
            }
            
            // Returning from the overlay settings: apply the edited overlay data
        } else if(requestCode == REQUEST_SETTINGS && resultCode == RESULT_OK) {
            // PreferencesActivity returns a DirtyTable key, not the overlay. getAndRemove takes
            // the edited object and drops it from the table in one step.
            final String overlayDataKey = data.getStringExtra(PreferencesActivity.EXTRA_OVERLAY_DATA_RESULT);
            final Overlay overlayData = (Overlay) DirtyTable.getInstance().getAndRemove(overlayDataKey);
            
            OLog.d(TAG, String.valueOf(overlayData));
            
            if(overlayData != null) {
                final int numberOfChildren = this.mDragLayer.getChildCount();
                for(int childIndex = 0; childIndex < numberOfChildren; childIndex++) {
                    final View view = this.mDragLayer.getChildAt(childIndex);
                    // Holders are matched by database id, which insert assigned when the overlay
                    // was created.
                    if(view instanceof OverlayHolder && ((OverlayHolder) view).getOverlayData().getId() == overlayData.getId()) {
                        final OverlayHolder overlayHolder = (OverlayHolder) view;
                        
                        // The existing view is refreshed in place only when the type is unchanged.
                        // Widget holders wrap an AppWidgetHostView, not a BaseOverlayView, so they
                        // are never cast here.
                        if(overlayHolder.getOverlayData().getType() == overlayData.getType() && overlayData.getType() != OverlayType.WIDGET) {
                            final BaseOverlayView baseOverlayView = (BaseOverlayView) overlayHolder.getOverlayView();
                            baseOverlayView.updateView(overlayData);
                        }
                        
                        overlayHolder.setOverlayData(overlayData);
                        overlayHolder.invalidate();
                        
                        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) overlayHolder.getLayoutParams();
                        // The edited overlay's own stored positions are used for both
                        // orientations, instead of the last drop point, and the overload re-clamps
                        // them against the screen.
                        final int potentialX = (int) overlayData.getLocationX(),
                                potentialY = (int) overlayData.getLocationY(),
                                potentialXLand = (int) overlayData.getLocationXLand(),
                                potentialYLand = (int) overlayData.getLocationYLand();
                        
                        // This writes the clamped margins into params and the clamped locations
                        // back into overlayData.
                        this.calculateAndStoreDimensionsForOverlay(overlayData, params, overlayData.getWidth(), overlayData.getHeight(), potentialX, potentialY, potentialXLand, potentialYLand);
                        
                        params.width = overlayData.getWidth();
                        params.height = overlayData.getHeight();
                        
                        overlayHolder.setLayoutParams(overlayHolder.getLayoutParams());
                        
                        // Ids are unique, so the search stops at the first match.
                        break;
                    }
                }
            }
        }
        
        // Runs for any successful result, after the stage above. The shortcut codes 1, 7 and 147
        // do not match the widget or settings codes, so the two stages never handle the same
        // result.
        if(resultCode == RESULT_OK) {
            switch(requestCode) {
                case REQUEST_CREATE_SHORTCUT:
                    // The chooser from initiateShortcutOverlay returns the intent of the chosen
                    // shortcut creator. That intent is launched next to obtain the actual
                    // shortcut.
                    this.completeAddShortcut(data);
                    break;
                case REQUEST_PICK_SHORTCUT:
                    this.processShortcut(data, REQUEST_PICK_APPLICATION, REQUEST_CREATE_SHORTCUT);
                    break;
                case REQUEST_FINALIZE_SHORTCUT:
                    System.out.println("" + data);
                    
                    // The creator's result carries the shortcut name, icon and launch intent,
                    // which become a new shortcut overlay.
                    this.addShortcut(this, data);
                    break;
                default:
                    break;
            }
        }
    }
    
    private void configureWidget(final Intent data) {
        final Bundle extras = data.getExtras();
        final int appWidgetId =  extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        // EXTRA_APPWIDGET_ID is the id allocated in selectWidget; the picker echoes it back in its
        // result.
        final AppWidgetProviderInfo appWidgetInfo = this.mAppWidgetManager.getAppWidgetInfo(appWidgetId);
        
        // Providers that declare a configure activity are created only after it returns RESULT_OK
        // with REQUEST_CREATE_APPWIDGET. Otherwise the pick result itself is used, since it
        // carries the same widget id.
        if (appWidgetInfo.configure != null) {
            final Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
            intent.setComponent(appWidgetInfo.configure);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            this.startActivityForResult(intent, R.id.REQUEST_CREATE_APPWIDGET);
        } else {
            this.createNewWidgetOverlay(data);
        }
    }
    
    public void createNewWidgetOverlay(final Intent data) {
        final Bundle extras = data.getExtras();
        // Works with either the pick result or the configure result; both carry the widget id as
        // an extra.
        final int appWidgetId =  extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        final AppWidgetProviderInfo appWidgetInfo = this.mAppWidgetManager.getAppWidgetInfo(appWidgetId);
        
        final AppWidgetHostView hostView = this.mAppWidgetHost.createView(this, appWidgetId, appWidgetInfo);
        hostView.setAppWidget(appWidgetId, appWidgetInfo);
        
        // Enforce a minimum size of 60dp for the widget overlay
        // Example: if 60dp converts to 120 px, a provider minWidth of 100 px is raised to 120,
        // while larger sizes are kept.
        final int minSize = Utils.dpToPixels(this.getApplicationContext(), OverlayHolder.MIN_OVERLAY_DP_SIZE);
        // The raised minimum is written back into the provider info, and that value becomes the
        // overlay's size for both orientations.
        appWidgetInfo.minWidth = (appWidgetInfo.minWidth < minSize) ? minSize : appWidgetInfo.minWidth;
        appWidgetInfo.minHeight = (appWidgetInfo.minHeight < minSize) ? minSize : appWidgetInfo.minHeight;
        
        final Overlay overlayData = new Overlay(OverlayType.WIDGET);
        overlayData.setWidth(appWidgetInfo.minWidth);
        overlayData.setHeight(appWidgetInfo.minHeight);
        overlayData.setWidthLand(appWidgetInfo.minWidth);
        overlayData.setHeightLand(appWidgetInfo.minHeight);
        overlayData.setType(OverlayType.WIDGET);
        overlayData.setClickable(true);
        // The widget id is stored so createOverlayFromData can rebuild the host view and removal
        // can free the id.
        overlayData.setWidgetId(appWidgetId);
        
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(appWidgetInfo.minWidth, appWidgetInfo.minHeight);
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;

        // Places the widget at the drop point saved before the picker opened, clamped to the
        // screen.
        this.calculateAndStoreDimensionsForOverlay(overlayData, layoutParams, appWidgetInfo.minWidth, appWidgetInfo.minHeight);
        
        final OverlayHolder overlayHolder = new OverlayHolder(this, this.mDragManager);
        overlayHolder.setCallback(this);
        overlayHolder.addOverlay(hostView, overlayData);
        
        // Index childCount - 1 inserts the holder just before the layer's current last child, so
        // that child stays drawn above every overlay.
        this.mDragLayer.addView(overlayHolder, this.mDragLayer.getChildCount() - 1, layoutParams);

        // Add to database
        final OverlaysTableHandler overlaysTableHandler = OverlaysTableHandler.getInstance(this);
        // The profile id must be set before insert so the row belongs to this profile. The
        // returned id is written back so later update, delete and settings matching address this
        // row.
        overlayData.setProfileId(this.mProfileId);
        overlayData.setId(overlaysTableHandler.insert(overlayData));
        overlayHolder.onFakeLongClickOccurrence(false);      
        
        // Shown only the first time any overlay is created; see showDeviceAnimation.
        this.showDeviceAnimation();
    }
    
    /** Any views created should be passed in as BaseOverlayView type */
    public void createNewShortcutOverlay(final Intent data, final String name, final Drawable icon) {
        // Builds a default-sized shortcut overlay from a shortcut creator's result, using the
        // given label and icon, then saves it like the other create paths.
        final View overlayView = this.mOverlayViewFactory.createViewFromType(OverlayType.SHORTCUT);
        // New overlays start at the minimum overlay size, square and equal in both orientations,
        // until the user resizes them.
        final int sizeInPixels = Utils.dpToPixels(this, OverlayHolder.MIN_OVERLAY_DP_SIZE);
        
        final Overlay overlayData = new Overlay(OverlayType.SHORTCUT);
        overlayData.setWidth(sizeInPixels);
        overlayData.setHeight(sizeInPixels);
        overlayData.setWidthLand(sizeInPixels);
        overlayData.setHeightLand(sizeInPixels);
        overlayData.setType(OverlayType.SHORTCUT);
        
        ((ShortcutView) overlayView).setIcon(icon);
        ((ShortcutView) overlayView).setLabel(name);
        ((BaseOverlayView) overlayView).updateView(overlayData);
        
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(overlayData.getWidth(), overlayData.getHeight());
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        overlayData.setClickable(true);

        this.calculateAndStoreDimensionsForOverlay(overlayData, layoutParams, overlayData.getWidth(), overlayData.getHeight());
        
        final OverlayHolder overlayHolder = new OverlayHolder(this, this.mDragManager);
        overlayHolder.setCallback(this);
        overlayHolder.addOverlay(overlayView, overlayData);
        
        this.mDragLayer.addView(overlayHolder, this.mDragLayer.getChildCount() - 1, layoutParams);
        
        final Intent launchIntent = (Intent) data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // The click action stores the launch intent's URI, the separator and the label.
        // createOverlayFromData splits on the separator and reads element 1 as the label, so for a
        // label "Mail" it gets back ["<uri>", "Mail"].
        final String overlayActionData = launchIntent.toUri(0) + Consts.SEPARATOR + name;
        
        // Add to database
        final OverlaysTableHandler overlaysTableHandler = OverlaysTableHandler.getInstance(this);
        overlayData.setProfileId(this.mProfileId);
        overlayData.setClickAction(overlayActionData);
        // The icon is stored with the row so the shortcut can be rebuilt after the pick result is
        // gone.
        overlayData.setIcon(icon);
        overlayData.setId(overlaysTableHandler.insert(overlayData));
        overlayHolder.onFakeLongClickOccurrence(false);
        
        this.showDeviceAnimation();
    }
    
    private void createNewInHouseOverlay(final int overlayType) {
        // Handles every type that needs no external picker; the factory builds the view for the
        // given type id.
        final View overlayView = this.mOverlayViewFactory.createViewFromType(overlayType);
        final int sizeInPixels = Utils.dpToPixels(this, OverlayHolder.MIN_OVERLAY_DP_SIZE);
        
        final Overlay overlayData = new Overlay(overlayType);
        overlayData.setWidth(sizeInPixels);
        overlayData.setHeight(sizeInPixels);
        overlayData.setWidthLand(sizeInPixels);
        overlayData.setHeightLand(sizeInPixels);
        overlayData.setType(overlayType);
        ((BaseOverlayView) overlayView).updateView(overlayData);
        
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(overlayData.getWidth(), overlayData.getHeight());
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        overlayData.setClickable(true);
        
        // Uses the drop point that onDroppedWithinDropTarget saved just before calling this
        // method.
        this.calculateAndStoreDimensionsForOverlay(overlayData, layoutParams, overlayData.getWidth(), overlayData.getHeight());
        
        final OverlayHolder overlayHolder = new OverlayHolder(this, this.mDragManager);
        overlayHolder.setCallback(this);
        overlayHolder.addOverlay(overlayView, overlayData);
        
        this.mDragLayer.addView(overlayHolder, this.mDragLayer.getChildCount() - 1, layoutParams);
        
        // Add to database
        final OverlaysTableHandler overlaysTableHandler = OverlaysTableHandler.getInstance(this);
        overlayData.setProfileId(this.mProfileId);
        overlayData.setId(overlaysTableHandler.insert(overlayData));
        // Inserted right after the holder is added, so the holder's data carries its database id
        // from the start.
        overlayHolder.onFakeLongClickOccurrence(false);
        
        this.showDeviceAnimation();
    }
    
    
    /** Uses the dropped location as the starting position for both portrait and landscape placement. */
    private void calculateAndStoreDimensionsForOverlay(final Overlay overlayData, final FrameLayout.LayoutParams params, final int overlayWidth, final int overlayHeight) {
        // The drop point was measured in the current orientation. It seeds both coordinate sets,
        // and the overload then bounds the other set against the swapped screen size.
        final int potentialX = this.mDroppedOverlayLocation.x,
                potentialY = this.mDroppedOverlayLocation.y,
                potentialXLand = this.mDroppedOverlayLocation.x,
                potentialYLand = this.mDroppedOverlayLocation.y;
        
        this.calculateAndStoreDimensionsForOverlay(overlayData, params, overlayWidth, overlayHeight, potentialX, potentialY, potentialXLand, potentialYLand);
    }
    
    /**
     * Clamps a position into the screen for the current orientation, writes it to params and
     * overlayData, then bounds the other orientation's copy against the swapped dimensions.
     * Example in portrait with screen {720, 1280}, status bar 50 and a 120x120 overlay at (650,
     * 1200): 770 >= 720 gives x = 599, and 1320 >= 1230 gives y = 1109. For landscape, x stays 650
     * because 770 < 1280, and y becomes 720 - 120 - 50 - 1 = 549.
     */
    private void calculateAndStoreDimensionsForOverlay(final Overlay overlayData, final FrameLayout.LayoutParams params, final int overlayWidth, final int overlayHeight, int potentialX, int potentialY, int potentialXLand, int potentialYLand) {
        if(this.mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            // A negative coordinate is set to 1 in both orientations. The >= tests also move an
            // overlay that exactly touches the far edge, so results always stay one pixel inside.
            if((potentialX < 0)) {
                potentialX = 1;
                potentialXLand = 1;
            } else if((potentialX + overlayWidth) >= this.mScreenDimentions[0]) {
                potentialX = this.mScreenDimentions[0] - overlayWidth - 1;
            }
            
            if((potentialY < 0)) {
                potentialY = 1;
                potentialYLand = 1;
            } else if((potentialY + overlayHeight) >= (this.mScreenDimentions[1] - Utils.sStatusbarHeight)) {
                potentialY = this.mScreenDimentions[1] - overlayHeight - Utils.sStatusbarHeight - 1;
            }
            
            overlayData.setLocationX(potentialX);
            overlayData.setLocationY(potentialY);
            params.leftMargin = potentialX;
            params.topMargin = potentialY;
            
            // Landscape - dimensions are turned 90 degrees to landscape
            potentialXLand = ((potentialXLand + overlayWidth) >= this.mScreenDimentions[1]) ? this.mScreenDimentions[1] - overlayWidth - 1 : potentialXLand;
            potentialYLand = ((potentialYLand + overlayHeight) >= (this.mScreenDimentions[0] - Utils.sStatusbarHeight)) ? this.mScreenDimentions[0] - overlayHeight - Utils.sStatusbarHeight - 1 : potentialYLand;

            overlayData.setLocationXLand(potentialXLand);
            overlayData.setLocationYLand(potentialYLand);
        } else {// Landscape
            // Mirror of the portrait branch. Here index 0 is the landscape width, because
            // mScreenDimentions is re-read after rotation.
            if((potentialXLand < 0)) {
                potentialX = 1;
                potentialXLand = 1;
            } else if((potentialXLand + overlayWidth) >= this.mScreenDimentions[0]) {
                potentialXLand = this.mScreenDimentions[0] - overlayWidth - 1;
            }
            
            if((potentialYLand < 0)) {
                potentialY = 1;
                potentialYLand = 1;
            } else if((potentialYLand + overlayHeight) >= (this.mScreenDimentions[1] - Utils.sStatusbarHeight)) {
                potentialYLand = this.mScreenDimentions[1] - overlayHeight - Utils.sStatusbarHeight - 1;
            }
            
            overlayData.setLocationXLand(potentialXLand);
            overlayData.setLocationYLand(potentialYLand);
            params.leftMargin = potentialXLand;
            params.topMargin = potentialYLand;

            // Portrait - dimensions are turned 90 degrees to portrait
            potentialX = ((potentialX + overlayWidth) >= this.mScreenDimentions[1]) ? this.mScreenDimentions[1] - overlayWidth - 1 : potentialX;
            potentialY = ((potentialY + overlayHeight) >= (this.mScreenDimentions[0] - Utils.sStatusbarHeight)) ? this.mScreenDimentions[0] - overlayHeight - Utils.sStatusbarHeight - 1 : potentialY;

            overlayData.setLocationX(potentialX);
            overlayData.setLocationY(potentialY);
        }
    }
    
    private void createOverlayFromData(final Overlay overlayData) {
        // Rebuilds a view for an overlay already stored in the database. Nothing is clamped or
        // inserted here, unlike the create paths.
        final OverlayHolder overlayHolder = new OverlayHolder(this, this.mDragManager);
        
        final int overlayType = overlayData.getType();
        
        // Widget overlay
        if(overlayType == OverlayType.WIDGET) { 
            final int appWidgetId = overlayData.getWidgetId();
            // The host view is bound to the widget id stored with the row, which was allocated
            // from this same host id.
            final AppWidgetProviderInfo appWidgetInfo = this.mAppWidgetManager.getAppWidgetInfo(appWidgetId);
            
            final AppWidgetHostView hostView = this.mAppWidgetHost.createView(this, appWidgetId, appWidgetInfo);
            hostView.setAppWidget(appWidgetId, appWidgetInfo);
            
            overlayHolder.addOverlay(hostView, overlayData);
        // Shortcut overlay
        } else if(overlayType == OverlayType.SHORTCUT) {
            final View overlayView = this.mOverlayViewFactory.createViewFromType(OverlayType.SHORTCUT);
            // The click action holds the launch URI and the label joined by Consts.SEPARATOR;
            // element 1 of the split is the label saved by createNewShortcutOverlay.
            final String[] intentData = overlayData.getClickAction().split(Consts.SEPARATOR);
            
            ((ShortcutView) overlayView).setIcon(overlayData.getIcon());
            ((ShortcutView) overlayView).setLabel(intentData[1]);
            ((BaseOverlayView) overlayView).updateView(overlayData);
            
            overlayHolder.addOverlay(overlayView, overlayData);
        // All other in-house overlays
        } else {
            final View overlayView = this.mOverlayViewFactory.createViewFromType(overlayType);
            ((BaseOverlayView) overlayView).updateView(overlayData);
            
            overlayHolder.addOverlay(overlayView, overlayData);
        }
        
        final FrameLayout.LayoutParams layoutParams;
        // Size and margins come from the coordinate set that matches the current orientation.
        if(this.mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutParams = new FrameLayout.LayoutParams(overlayData.getWidth(), overlayData.getHeight());
            layoutParams.leftMargin = (int) overlayData.getLocationX();
            layoutParams.topMargin = (int) overlayData.getLocationY();
        } else {
            layoutParams = new FrameLayout.LayoutParams(overlayData.getWidthLand(), overlayData.getHeightLand());
            layoutParams.leftMargin = (int) overlayData.getLocationXLand();
            layoutParams.topMargin = (int) overlayData.getLocationYLand();
        }
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        
        overlayHolder.setCallback(this);
        
        this.mDragLayer.addView(overlayHolder, this.mDragLayer.getChildCount() - 1, layoutParams);// Insert below the last child of the drag layer
    }
    
    public void makeSidebarAnimation(final boolean enterAnimation) {
        // Closing sets leftMargin to minus the width and starts the animation at plus the width,
        // so the menu is first drawn where it was and then slides out. With width 200 the menu
        // moves from screen x 0 to -200 over 150 ms; opening reverses this.
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.mSideMenu.getLayoutParams();
        
        if(enterAnimation) {// Closing the menu
            this.mIsMenuOpen= false;
            
            final TranslateAnimation translateAnimation = new TranslateAnimation(this.mSideMenuWidth, 0, 0, 0);
            translateAnimation.setDuration(150);
            // setFillAfter keeps the end offset, which is 0, so the menu rests exactly at its new
            // margin.
            translateAnimation.setFillAfter(true);
            this.mSideMenu.startAnimation(translateAnimation);
            
            params.leftMargin = -1 * this.mSideMenuWidth;
            this.mSideMenu.setLayoutParams(params);
        } else {
            this.mIsMenuOpen = true;

            final TranslateAnimation translateAnimation = new TranslateAnimation(-1 * this.mSideMenuWidth, 0, 0, 0);
            translateAnimation.setDuration(150);
            translateAnimation.setFillAfter(true);
            this.mSideMenu.startAnimation(translateAnimation);
            
            params.leftMargin = 0;
            this.mSideMenu.setLayoutParams(params);
        }
    }

    @Override
    public void onEnteredDropTarget() {
        // The menu closes while an item is dragged over the board, and the hint shows that
        // dropping is possible.
        this.makeSidebarAnimation(true);
        this.mDragLayerHint.setVisibility(View.VISIBLE);
    }

    @Override
    public void onExitedDropTarget() {
        // Dragging back out of the drop area reopens the menu and hides the hint.
        this.makeSidebarAnimation(false);
        this.mDragLayerHint.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDroppedWithinDropTarget(final int[] location, final int overlayType) {
        // Saved before routing, because the widget and shortcut paths finish asynchronously and
        // read this point when they create the overlay.
        this.mDroppedOverlayLocation.x = location[0];
        this.mDroppedOverlayLocation.y = location[1];
        this.mDragLayerHint.setVisibility(View.INVISIBLE);
        
        if(overlayType == OverlayType.WIDGET) {
            this.selectWidget();
        } else if(overlayType == OverlayType.SHORTCUT) {
            this.initiateShortcutOverlay();
        } else {
            this.createNewInHouseOverlay(overlayType);
        }
    }

    @Override
    public void onButtonRemoveClick(final OverlayHolder overlayHolder) {
        // The view, the widget id in the host and the database row are removed together, so no
        // orphan remains.
        this.mDragLayer.removeView(overlayHolder);
        // A widget overlay's id is freed in the host with it.
        if (overlayHolder.getOverlayData().getType() == OverlayType.WIDGET) {
            this.mAppWidgetHost.deleteAppWidgetId(overlayHolder.getOverlayData().getWidgetId());
        }
        
        // Remove from database
        final OverlaysTableHandler overlaysTableHandler = OverlaysTableHandler.getInstance(this);
        overlaysTableHandler.delete(overlayHolder.getOverlayData().getId());
    }

    @Override
    public void onButtonSettingsClick(final OverlayHolder overlayHolder) {
        // The overlay object is handed over through the DirtyTable singleton, and only its key
        // travels in the intent. onActivityResult takes the edited copy back with
        // REQUEST_SETTINGS.
        final String overlayDataKey = DirtyTable.getInstance().put(overlayHolder.getOverlayData());
        
        final Intent intent = new Intent(this, PreferencesActivity.class);
        intent.putExtra(Consts.PREFERENCES_ACTIVITY_FRAGMENT_ID, Consts.PREFERENCES_ACTIVITY_OVERLAY_PREFERENCES);
        intent.putExtra(Consts.OVERLAY_OBJECT_KEY_ARGUMENT, overlayDataKey);
        intent.putExtra(Consts.OVERLAY_TYPE_ID, overlayHolder.getOverlayData().getType());
        
        this.startActivityForResult(intent, REQUEST_SETTINGS);
        
        // The holder leaves operation mode while its settings screen is open.
        overlayHolder.setOperationModeEnabled(false);
    }

    @Override
    public void onEnteredOperationMode(final OverlayHolder overlayHolder) {
        // Turns off operation mode on every other holder, so at most one holder is in operation
        // mode at a time.
        final int numberOfChildren = this.mDragLayer.getChildCount();
        for(int childIndex = 0; childIndex < numberOfChildren; childIndex++) {
            final View view = this.mDragLayer.getChildAt(childIndex);
            if(view instanceof OverlayHolder && view != overlayHolder) {
                ((OverlayHolder) view).setOperationModeEnabled(false);
            }
        }
    }

    @Override
    public void onOverlayEdited(final OverlayHolder overlayHolder) {
        // Update in database
        final OverlaysTableHandler overlaysTableHandler = OverlaysTableHandler.getInstance(this);
        // Writes the holder's current data to the row with the same id.
        overlaysTableHandler.update(overlayHolder.getOverlayData());
    }
    
    private void showDeviceAnimation() {
        // The flag is saved before the dialog is shown, so it appears at most once per preferences
        // store.
        if(!this.mPrefs.wasNexusDialogShown()) {
            this.mPrefs.setNexusDialogShown(true);
            this.mNexusRotateDialogFragment = NexusRotateDialogFragment.create();
            
            final Bundle data = new Bundle();
            // The dialog receives the orientation at creation time; this is why rotation dismisses
            // it.
            data.putInt(Consts.CURRENT_SCREEN_ORIENTATION, this.mOrientation);
            
            this.mNexusRotateDialogFragment.setArguments(data);
            this.mNexusRotateDialogFragment.show(this.getFragmentManager(), "dialog");
        }
    }
    
    private void dismissNexusDialog() {
        // The fragment is null until the first creation, and its dialog may be missing or already
        // hidden, so each step is checked before dismissing.
        if(this.mNexusRotateDialogFragment != null && this.mNexusRotateDialogFragment.getDialog() != null && this.mNexusRotateDialogFragment.getDialog().isShowing()) {
            this.mNexusRotateDialogFragment.getDialog().dismiss();
        }
    }
    
    private void initiateShortcutOverlay() {
        // Opens an activity chooser limited to apps that handle ACTION_CREATE_SHORTCUT. The chosen
        // creator comes back as REQUEST_CREATE_SHORTCUT.
        final Intent mainIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
        mainIntent.putExtra(Intent.EXTRA_INTENT, new Intent(Intent.ACTION_CREATE_SHORTCUT));
        mainIntent.putExtra(Intent.EXTRA_TITLE, "选择快捷方式");
        startActivityForResult(mainIntent, REQUEST_CREATE_SHORTCUT);
    }
    
    /*
     * 处理快捷方式action
     */
    void processShortcut(final Intent intent, final int requestCodeApplication,
            final int requestCodeShortcut) {
        // If the shortcut name equals the fixed label in applicationName, a launcher-activity
        // picker opens with requestCodeApplication. Otherwise the given intent is started with
        // requestCodeShortcut.
        final String applicationName = "应用";
        final String shortcutName = intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
        if (applicationName.equals(shortcutName)) {
            final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            final Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
            pickIntent.putExtra(Intent.EXTRA_INTENT, mainIntent);
            startActivityForResult(pickIntent, requestCodeApplication);
        } else {
            startActivityForResult(intent, requestCodeShortcut);
        }
    }
    
    private void completeAddShortcut(final Intent data) {
        // The chooser's result names a shortcut creator. Launching it with
        // REQUEST_FINALIZE_SHORTCUT returns the finished shortcut intent.
        startActivityForResult(data, REQUEST_FINALIZE_SHORTCUT);
    }
    
    /*
     * 增加快捷方式  -> intent内容入口
     * 
     * */
    void addShortcut(final Context context, final Intent data) {
        // Forwards the creator's result, with this activity as context, to infoFromShortcutIntent.
        this.infoFromShortcutIntent(context, data);
    }
    
    /*
     * 增加快捷方式  ->  android.content.Intent.
     * 
     * */
    private void infoFromShortcutIntent(final Context context, final Intent data) {
        // Reads the label and icon from the shortcut result, then builds the overlay at the saved
        // drop point.
        final String name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
        final Drawable icon = Utils.getIconByIntent(context, data);
        
      this.createNewShortcutOverlay(data, name, icon);
    }
}
