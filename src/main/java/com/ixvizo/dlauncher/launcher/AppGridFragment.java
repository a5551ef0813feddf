/*
 * Builds a launcher page of up to sixteen app cells, in four rows of four, from the AppEntry list
 * given to setItems. A tap launches the entry's intent or, failing that, shows an interstitial or
 * video ad chosen by the intent's "type" extra. onCreateView builds the rows and cells, then a
 * one-shot global layout listener calls refreshLayout once the container has a real size, and
 * refreshLayout sizes the icons and labels from it. A long press sets the deleteMode flag on
 * MyApplication and refreshes, which reveals a delete button in every cell and starts a wobble
 * animation on each cell. Uninstalls go through the system ACTION_DELETE activity, from either the
 * delete button or the optional context menu.
 */
package com.ixvizo.dlauncher.launcher;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixvizo.dlauncher.MyApplication;
import com.ixvizo.dlauncher.R;
import com.ironsource.mobilcore.MobileCore;
import com.jirbo.adcolony.AdColonyVideoAd;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;

import java.util.ArrayList;
import java.util.Random;

/**
 * Fragment to contain the grid of applications visible to the user
 */
public final class AppGridFragment extends Fragment {
    /**
     * The deleteMode flag on this Application object is shared by every instance of this fragment,
     * and it is read at each tap and each refresh.
     */
    private MyApplication app;
    /**
     * Picks which of the four wobble animations each cell gets in delete mode.
     */
    private Random random;
    /**
     * Vertical root whose children are the row LinearLayouts; refreshLayout casts each child to
     * LinearLayout, so nothing else may be added to it.
     */
    public LinearLayout container;
    /**
     * When true, each cell registers for the Uninstall context menu.
     */
    private boolean contextEnabled;
    /**
     * This field is reassigned for every cell built, and the click listeners capture the entry
     * rather than this field, so it ends up referring to the last cell's button.
     */
    private ImageView deleteButton;

    /**
     * Kept by reference from setItems; with this empty default, onCreateView builds one row with
     * no cells, since 0 >= 0 holds for row 0 only.
     */
    private ArrayList<AppEntry> items = new ArrayList<AppEntry>();

    public static AppGridFragment newInstance() {
        return new AppGridFragment();
    }

    /**
     * Holds the four wobble variants in a fixed order so refreshLayout can pick one with
     * random.nextInt(4).
     */
    public RotateAnimation[] wobbleAnimations;
    public RotateAnimation wobbleTopLeft;
    public RotateAnimation wobbleCenter;
    public RotateAnimation wobbleBottomRight;
    public RotateAnimation wobbleOffset;
    /**
     * One-shot rotation back to rest, played on labels when delete mode is off; fillAfter keeps
     * the final zero angle.
     */
    public RotateAnimation settle;

    /**
     * Cells are only created in onCreateView, so this must be called before it to affect the grid;
     * the list is stored, not copied.
     */
    public void setItems(ArrayList<AppEntry> items, boolean contextEnabled) {
        this.items = items;
        this.contextEnabled = contextEnabled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity's Application must be a MyApplication, or this cast throws.
        app = (MyApplication) getActivity().getApplication();

        wobbleAnimations = new RotateAnimation[4];

        // All four wobbles rock between -0.9 and 0.9 degrees in 120 ms swings, reversing forever,
        // and differ only in pivot, given as fractions of the view's size; this one pivots on the
        // top-left corner.
        wobbleTopLeft = new RotateAnimation(-0.9f, 0.9f, RotateAnimation.RELATIVE_TO_SELF, 0f, RotateAnimation.RELATIVE_TO_SELF, 0f);
        wobbleTopLeft.setDuration(120);
        wobbleTopLeft.setRepeatCount(Animation.INFINITE);
        wobbleTopLeft.setRepeatMode(Animation.REVERSE);
        wobbleTopLeft.setFillAfter(false);
        wobbleCenter = new RotateAnimation(-0.9f, 0.9f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        wobbleCenter.setDuration(120);
        wobbleCenter.setRepeatCount(Animation.INFINITE);
        wobbleCenter.setRepeatMode(Animation.REVERSE);
        wobbleCenter.setFillAfter(false);
        wobbleBottomRight = new RotateAnimation(-0.9f, 0.9f, RotateAnimation.RELATIVE_TO_SELF, 0.9f, RotateAnimation.RELATIVE_TO_SELF, 0.9f);
        wobbleBottomRight.setDuration(120);
        wobbleBottomRight.setRepeatCount(Animation.INFINITE);
        wobbleBottomRight.setRepeatMode(Animation.REVERSE);
        wobbleBottomRight.setFillAfter(false);
        // Pivot at 20% across and 90% down, so this variant swings from near the lower-left.
        wobbleOffset = new RotateAnimation(-0.9f, 0.9f, RotateAnimation.RELATIVE_TO_SELF, 0.2f, RotateAnimation.RELATIVE_TO_SELF, 0.9f);
        wobbleOffset.setDuration(120);
        wobbleOffset.setRepeatCount(Animation.INFINITE);
        wobbleOffset.setRepeatMode(Animation.REVERSE);
        wobbleOffset.setFillAfter(false);
        // The two-argument constructor pivots on the view's top-left and turns from 0.2 degrees to
        // 0.
        settle = new RotateAnimation(0.2f, 0.0f);
        settle.setDuration(100);
        settle.setFillAfter(true);

        wobbleAnimations[0] = wobbleTopLeft;
        wobbleAnimations[1] = wobbleCenter;
        wobbleAnimations[2] = wobbleBottomRight;
        wobbleAnimations[3] = wobbleOffset;

        random = new Random();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.container = new LinearLayout(container.getContext());
        LinearLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // This margin is put around the grid's edges, and refreshLayout subtracts twice it from
        // each container dimension.
        int margin = (int) getResources().getDimension(R.dimen.launcher_container_margin);
        this.container.setLayoutParams(layoutParams);
        this.container.setOrientation(LinearLayout.VERTICAL);

        // setup grid rows
        for (int i = 0; i < 4 && this.items.size() >= (i * 4); i++) {
            // Rows are made while the item count is at least four times the row index, up to four
            // rows; e.g. 5 items give row 0 with items 0-3 and row 1 with item 4, then the loop
            // stops at i=2 since 5 < 8.
            LinearLayout linearLayout = new LinearLayout(container.getContext());
            linearLayout.setTag("ll_" + i);
            LayoutParams linearLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            // set margins for the first and last rows
            if (i == 0) {
                linearLayoutParams.topMargin = margin;
            }

            if (i == 3) {
                linearLayoutParams.bottomMargin = margin;
            }
            linearLayoutParams.leftMargin = margin;
            linearLayoutParams.rightMargin = margin;

            linearLayout.setLayoutParams(linearLayoutParams);
            // layout each application, 4 per row
            for (int j = 0; j < 4 && this.items.size() > ((i * 4) + j); j++) {
                // Row-major index: cell (i, j) takes item i*4+j, so row 2, column 1 is item 9.
                final AppEntry entry = items.get(i * 4 + j);
                View viewItem = inflater.inflate(R.layout.application, container, false);
                // The label is stored on the entry so refreshLayout can later resize it, set its
                // icon and reach its cell through its parents.
                entry.labelView = viewItem.findViewById(R.id.label);
                // The plain tag and the keyed tag sit in separate slots, so the package name set
                // next does not replace this one; onCreateContextMenu matches on the keyed one.
                entry.labelView.setTag("app_" + i + "_" + j);
                entry.labelView.setTag(R.string.view_package, entry.getPackageName());
                entry.labelView.setText(entry.title);
                entry.labelView.setHorizontallyScrolling(false);

                // What a tap does depends on the deleteMode flag at tap time, not at the time the
                // listener was made.
                entry.labelView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // the "Our Picks" entry is handled by Home
                        if (entry.title.equals("Our Picks")) {
                            Home.doNothing();
                            return;
                        }

                        if (!app.deleteMode) {
                            // try to open the app
                            if (entry.intent != null && !entry.intent.getAction().equals("android.intent.action.SHOW_CUSTOM_AD")) {
                                try {
                                    startActivity(entry.intent);
                                    return;
                                } catch (Exception ex) {
                                    //fall back to ads
                                }
                            }

                            // The "type" extra selects the ad network; an entry without an intent
                            // gets null here and therefore a random choice.
                            String adIntentType = null;
                            if (entry.intent != null) {
                                adIntentType = entry.intent.getStringExtra("type");
                            }

                            // no type or "random": pick an ad network at random
                            if (adIntentType == null || "random".equals(adIntentType)) {
                                // Uniform pick among four names, so each tap has a one-in-four
                                // chance of each branch below.
                                String[] adTypes = new String[]{"mobilecore", "applovin", "startapp", "adcolony"};
                                adIntentType = adTypes[(new Random()).nextInt(adTypes.length)];
                            }

                            // display an ad based on the requested type
                            if (adIntentType != null && adIntentType.equals("startapp")) {
                                // StartAppAd loads asynchronously and the ad is shown from the
                                // callback; a failed load falls back to AdColony if ready, else to
                                // a MobileCore interstitial.
                                final StartAppAd startApp = new StartAppAd(getActivity());
                                startApp.loadAd(new AdEventListener() {

                                    @Override
                                    public void onReceiveAd(Ad ad) {
                                        startApp.showAd();
                                    }

                                    @Override
                                    public void onFailedToReceiveAd(Ad ad) {
                                        AdColonyVideoAd adColony = new AdColonyVideoAd();
                                        if (adColony.isReady()) {
                                            adColony.show();
                                        } else {
                                            MobileCore.showInterstitial(getActivity(), null);
                                        }
                                    }
                                });
                            } else if (adIntentType != null && adIntentType.equals("applovin")) {
                                // For this type AdColony is tried first, then StartApp, then a
                                // MobileCore interstitial, each later one only if the one before
                                // is not ready.
                                AdColonyVideoAd adColony = new AdColonyVideoAd();
                                StartAppAd startApp = new StartAppAd(getActivity());
                                if (adColony.isReady()) {
                                    adColony.show();
                                } else {
                                    if (startApp.isReady()) {
                                        startApp.showAd();
                                    } else {
                                        MobileCore.showInterstitial(getActivity(), null);
                                    }
                                }
                            } else if (adIntentType != null && adIntentType.equals("adcolony")) {
                                // Same fallback order as the previous branch, but the StartAppAd
                                // is only created if AdColony is not ready.
                                AdColonyVideoAd adColony = new AdColonyVideoAd();
                                if (adColony.isReady()) {
                                    adColony.show();
                                } else {
                                    StartAppAd startApp = new StartAppAd(getActivity());
                                    if (startApp.isReady()) {
                                        startApp.showAd();
                                    } else {
                                        MobileCore.showInterstitial(getActivity(), null);
                                    }
                                }
                            } else {
                                // Reached for "mobilecore" and for any type string not matched
                                // above; when neither MobileCore nor StartApp is ready, AdColony
                                // is shown without a readiness check.
                                if (MobileCore.isInterstitialReady()) {
                                    MobileCore.showInterstitial(getActivity(), null);
                                } else {
                                    StartAppAd startApp = new StartAppAd(getActivity());
                                    AdColonyVideoAd adColony = new AdColonyVideoAd();
                                    if (startApp.isReady()) {
                                        startApp.showAd();
                                    } else {
                                        adColony.show();
                                    }
                                }
                            }
                        } else if (!entry.removable) {
                            // delete mode: report apps that can't be uninstalled
                            Toast.makeText(getActivity(), "Can't uninstall " + entry.title, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                entry.labelView.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        // Only this long press turns delete mode on, and nothing in this class
                        // clears it; since the flag lives on MyApplication, other fragments see it
                        // too.
                        app.deleteMode = true;
                        // Refreshing shows the delete buttons and starts the wobble at once;
                        // returning true consumes the press so no click follows.
                        refreshLayout();
                        return true;
                    }
                });

                // Only grids built with contextEnabled offer the Uninstall menu handled by
                // onCreateContextMenu and onContextItemSelected.
                if (contextEnabled) {
                    registerForContextMenu(viewItem);
                }

                // register the delete button
                deleteButton = new ImageView(container.getContext());
                // Non-removable entries still get a button, but an ImageView with no drawable, so
                // in delete mode nothing is drawn at that spot.
                if (entry.removable) {
                    deleteButton.setImageDrawable(getResources().getDrawable(R.drawable.deleteicon));
                }
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the system uninstall prompt for the entry's package; an entry
                        // without an intent does nothing.
                        if (entry.intent != null) {
                            Uri packageUri = Uri.parse("package:" + entry.getPackageName());
                            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
                            startActivity(uninstallIntent);
                        }
                    }
                });

                // setup a relative layout for the cell
                RelativeLayout relativeLayout = new RelativeLayout(container.getContext());
                // Each cell is a RelativeLayout whose child 0 is the label's wrapper and child 1
                // the delete button, and refreshLayout relies on that order.
                relativeLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

                // setup a linear layout for the text
                LinearLayout labelLayout = new LinearLayout(container.getContext());
                labelLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

                labelLayout.addView(entry.labelView);

                // add the linear layout and icon to our relativeLayout
                relativeLayout.addView(labelLayout);
                relativeLayout.addView(deleteButton);

                linearLayout.addView(relativeLayout);

                // hidden until delete mode is turned on
                deleteButton.setVisibility(View.GONE);
            }

            this.container.addView(linearLayout);
        }

        // Sizes are zero until the first layout pass, so icon sizing waits for a global layout
        // callback.
        final ViewTreeObserver vto = this.container.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    try {
                        // Any exception is swallowed so a failed sizing pass cannot crash the
                        // page, and the listener is removed either way, so this runs at most once
                        // per created view.
                        refreshLayout();
                    } catch (Exception ex) {
                        // ignored, the layout is retried on the next refresh
                    }
                    AppGridFragment.this.container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
        }
        return this.container;
    }

    // update the layout now
    public void refreshLayout() {
        // In delete mode the wobble timing is set back to the onCreate values before any cell
        // starts it; app is null only before onCreate has run.
        if (app != null && app.deleteMode) {
            wobbleTopLeft.setRepeatCount(Animation.INFINITE);
            wobbleCenter.setRepeatCount(Animation.INFINITE);
            wobbleBottomRight.setRepeatCount(Animation.INFINITE);
            wobbleOffset.setRepeatCount(Animation.INFINITE);
            wobbleTopLeft.setDuration(120);
            wobbleCenter.setDuration(120);
            wobbleBottomRight.setDuration(120);
            wobbleOffset.setDuration(120);
        }

        // Same margin as in onCreateView, taken off both sides of each dimension.
        int margin = (int) getResources().getDimension(R.dimen.launcher_container_margin);

        int containerWidth = container.getWidth() - (margin * 2); // add some margin
        int containerHeight = container.getHeight() - (margin * 2);

        // width/height is 0 when it's not loaded, skip it
        if (containerWidth <= 0 || containerHeight <= 0) {
            return;
        }

        // The division comes before the scaling: a 1080 px wide container with a 16 px margin
        // gives 1048, 1048/4 = 262, times 0.90 gives 235 px; for height, 1568/4 = 392, and 70% of
        // that is 274.
        int cellWidth = (int) ((containerWidth / 4) * 0.90);
        int cellHeight = (int) ((containerHeight / 4) * 0.70);

        // cell has a max size, using the smaller and margins
        float desiredIconSize = getResources().getDimension(R.dimen.launcher_app_icon_width);
        // The icon is square and never larger than the resource size or the smaller cell side;
        // with the numbers above it is at most 235 px.
        int iconSize = (int) Math.min(desiredIconSize, Math.min(cellWidth, cellHeight));

        // create the properly sized bitmap
        Bitmap iconMask = BitmapFactory.decodeResource(getResources(), R.drawable.icon_mask);
        if (iconSize != iconMask.getWidth() || iconSize != iconMask.getHeight()) {
            Bitmap scaledMask = Bitmap.createScaledBitmap(iconMask, iconSize, iconSize, true);
            iconMask.recycle();
            iconMask = scaledMask;
        }

        for (int i = 0; i < this.items.size(); i++) {
            AppEntry entry = this.items.get(i);

            // This pass shows the delete button in every cell of every row, not just the current
            // entry's; the casts assume the container holds only rows of RelativeLayout cells.
            if (app.deleteMode) {
                // loop through each imageview and show the linear layout and image
                for (int z = 0; z < container.getChildCount(); z++) {
                    LinearLayout ll = ((LinearLayout) this.container.getChildAt(z));
                    for (int k = 0; k < ll.getChildCount(); k++) {
                        // the delete icon is the second child of each cell
                        RelativeLayout relativeLayout = (RelativeLayout) ll.getChildAt(k);
                        ImageView delete = (ImageView) relativeLayout.getChildAt(1);
                        delete.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams deleteParams = (RelativeLayout.LayoutParams) delete.getLayoutParams();
                        // The button's left margin is 70% of the container margin, e.g. 11 px for
                        // a 16 px margin.
                        deleteParams.leftMargin = (int) (margin * 0.7);
                        delete.setLayoutParams(deleteParams);
                    }
                }
            }

            entry.loadIcon(getActivity(), iconSize, iconSize, iconMask);
            // Labels take a full quarter of the inner width and height, more than the 90% and 70%
            // figures, which only bound the icon size.
            entry.labelView.setLayoutParams(new LinearLayout.LayoutParams((containerWidth / 4), (containerHeight / 4)));
            // The icon is drawn above the text as the top compound drawable.
            entry.labelView.setCompoundDrawables(null, entry.icon, null, null);

            // wobble the cell in delete mode
            if (app.deleteMode) {
                // The wobble runs on the cell's RelativeLayout (label, then labelLayout, then the
                // cell), so the delete button moves with the label.
                LinearLayout ll = (LinearLayout) entry.labelView.getParent();
                RelativeLayout rl = (RelativeLayout) ll.getParent();
                // Each cell gets a random one of the four animation objects, and every cell that
                // draws the same variant shares that one object.
                rl.startAnimation(wobbleAnimations[random.nextInt(4)]);
            } else {
                // With delete mode off, the label plays the short settle rotation.
                entry.labelView.startAnimation(settle);
            }

            entry.labelView.invalidate();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Static, so it is shared by every instance of this fragment; it carries the package from menu
     * creation to item selection.
     */
    private static String pendingPackage = null;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle("Application");
        // The menu item id is the pressed view's id; onContextItemSelected ignores which item was
        // chosen and acts on pendingPackage alone.
        menu.add(0, v.getId(), 0, "Uninstall");

        // add current package to the closure
        for (int i = 0; i < this.items.size(); i++) {
            // Each entry's package name is compared with the view's keyed tag; if none matches,
            // pendingPackage is reset to null so a package from an earlier menu is not used.
            if (this.items.get(i).getPackageName().equals(v.getTag(R.string.view_package))) {
                pendingPackage = this.items.get(i).getPackageName();
                return;
            }
        }
        pendingPackage = null;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (pendingPackage != null) {
            // Builds the same package: URI form that the delete button parses from a string.
            Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", pendingPackage, null));
            startActivity(intent);
        }

        // the item is always handled
        return true;
    }
}
