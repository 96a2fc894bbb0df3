/*
 * Holds the settings for a changelog, turns a parsed changelog resource into a flat list of
 * display rows, and passes itself between components as a Parcelable. a() compares a version code
 * stored in shared preferences with the installed one to decide whether to open the changelog
 * dialog fragment, which it hands this builder. It then records the installed code. b() parses the
 * resource named by F, filters rows by the minimum version code c and by filter s, can regroup
 * them per release, and drops headers left empty. c() attaches an adapter backed by this builder
 * to a RecyclerView.
 */
package com.michaelflisar.changelog;

import enumutil.EnumUtils;


import scheduling.AlarmScheduler;

import actionbar.ActionBarController;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.A_2;

import changelogui.CalendarWidgetHelper;

import com.michaelflisar.changelog.classes.ChangelogFilter;
import com.michaelflisar.changelog.classes.ChangelogRenderer;
import com.michaelflisar.changelog.classes.DefaultAutoVersionNameFormatter;
import com.michaelflisar.changelog.interfaces.IAutoVersionNameFormatter;
import com.michaelflisar.changelog.interfaces.IChangelogFilter;
import com.michaelflisar.changelog.interfaces.IChangelogRenderer;

import entries.ChangelogEntry;
import entries.VersionedItem;

import items.ChangelogItem;
import items.MoreItem;
import items.VersionGroup;

import java.util.ArrayList;

public class ChangelogBuilder implements Parcelable {
    public String A_3;
    /**
     * When true, a() opens the dialog only after a recorded upgrade; when false it opens it on
     * every call.
     */
    public boolean G;
    /**
     * Resource id handed to the parser in b().
     */
    public int F;
    public String z;
    /**
     * Optional row filter for b(). Because b() casts it to ChangelogFilter, any non-null value
     * must be one.
     */
    public IChangelogFilter s;
    public boolean x;
    /**
     * Read only when x is true, which makes b() regroup rows per VersionGroup header.
     */
    public boolean y;
    /**
     * Minimum version code for b(). At zero or below nothing is filtered. a() may raise it.
     */
    public int c;
    public boolean e;
    public kotlin.jvm.functions.Function0<kotlin.Unit> D;
    public String B;
    public kotlin.jvm.functions.Function0<kotlin.Unit> E;
    public String C;
    public IChangelogRenderer t;
    public boolean v;
    public boolean w;
    public IAutoVersionNameFormatter u;
    // Reads the fields back in the same order that writeToParcel writes them.
    public static final Creator CREATOR = new Creator<ChangelogBuilder>() {
        @Override
        public ChangelogBuilder createFromParcel(Parcel in) {
            // Each class-name string written ahead of a parcelable is read and discarded. The
            // objects are resolved through this class's loader.
            ClassLoader loader = ChangelogBuilder.class.getClassLoader();
            // Starts from the no-argument constructor's values. D and E are not in the parcel and
            // stay null.
            ChangelogBuilder b = new ChangelogBuilder();
            b.c = in.readInt();
            b.e = in.readByte() != 0;
            if (in.readByte() != 0) {
                in.readString();
                b.s = (IChangelogFilter) in.readParcelable(loader);
            }
            // Consumes the constant zero byte that writeToParcel writes after the filter block.
            in.readByte();
            in.readString();
            b.t = (IChangelogRenderer) in.readParcelable(loader);
            in.readString();
            b.u = (IAutoVersionNameFormatter) in.readParcelable(loader);
            b.F = in.readInt();
            b.G = in.readByte() != 0;
            b.v = in.readByte() != 0;
            b.w = in.readByte() != 0;
            b.x = in.readByte() != 0;
            b.y = in.readByte() != 0;
            b.z = in.readString();
            b.A_3 = in.readString();
            b.B = in.readString();
            b.C = in.readString();
            return b;
        }

        @Override
        public ChangelogBuilder[] newArray(int size) {
            return new ChangelogBuilder[size];
        }
    };

    /**
     * c of -1 turns off version filtering in b(), and G false makes a() always show the dialog.
     * The default renderer and formatter keep t and u non-null, which writeToParcel requires.
     */
    public ChangelogBuilder() {
        this.c = -1;
        this.e = false;
        this.s = null;
        this.t = new ChangelogRenderer();
        this.u = new DefaultAutoVersionNameFormatter("");
        this.F = R.raw.changelog;
        this.G = false;
        this.v = false;
        this.w = false;
        this.x = false;
        this.y = false;
        this.z = null;
        this.A_3 = null;
        this.B = null;
        this.C = null;
    }

    /**
     * Whether or not it shows the dialog, every call stores the installed version code under
     * changelogVersion.
     */
    public final void a(AppCompatActivity appCompatActivity) {
        int i = -1;
        boolean skipDialog = true;
        int localVersionCode;
        if (G) {
            int storedVersionCode = appCompatActivity.getSharedPreferences("com.michaelflisar.changelog", 0).getInt("changelogVersion", -1);
            try {
                localVersionCode = appCompatActivity.getPackageManager().getPackageInfo(appCompatActivity.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                localVersionCode = -1;
            }
            Integer nextVersionCode = null;
            // Only an upgrade yields a value. Example: a stored 5 with 8 installed gives 6, so
            // rows from version 6 on are shown. A stored -1 on a first run shows nothing, but 8 is
            // still saved.
            if (!(storedVersionCode == -1 || storedVersionCode >= localVersionCode)) {
                nextVersionCode = storedVersionCode + 1;
            }
            // c is raised before this builder goes into the fragment's arguments, so the fragment
            // sees the raised minimum. A larger existing c is kept.
            if (nextVersionCode != null && nextVersionCode > c) {
                c = nextVersionCode;
            }
            if (nextVersionCode != null) {
                skipDialog = false;
            }
        } else {
            skipDialog = false;
        }
        if (skipDialog) {
            Log.i("Changelog Library", "Showing changelog dialog skipped");
        } else {
            Bundle bundle = new Bundle();
            bundle.putParcelable("builder", this);
            CalendarWidgetHelper updateFragments = new CalendarWidgetHelper();
            updateFragments.setArguments(bundle);
            updateFragments.show(appCompatActivity.getSupportFragmentManager(), CalendarWidgetHelper.class.getName());
        }
        SharedPreferences.Editor editor = appCompatActivity.getSharedPreferences("com.michaelflisar.changelog", 0).edit();
        try {
            // If the lookup fails, i stays -1 and -1 is stored, so the next call treats it as no
            // stored code.
            i = appCompatActivity.getPackageManager().getPackageInfo(appCompatActivity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e2) {
            e2.printStackTrace();
        }
        editor.putInt("changelogVersion", i).apply();
    }

    /**
     * Any parse failure is rethrown as a RuntimeException, so the caller never gets a partial
     * list.
     */
    public final ArrayList b(Context context) {
        AlarmScheduler parsed;
        try {
            parsed = ActionBarController.parseChangelog(
                    context, F, u);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Flattens the groups into one list, with each VersionGroup header followed by its
        // entries.
        ArrayList groups = parsed.groups;
        ArrayList items = new ArrayList();
        for (VersionGroup group : (ArrayList<VersionGroup>) groups) {
            items.add(group);
            items.addAll(group.entries);
        }
        int minVersionCode = this.c;
        IChangelogFilter selectedFilter = this.s;
        boolean groupByRelease = this.x;
        boolean hideUnreleased = this.y;

        ArrayList itemList2 = new ArrayList();
        // Only VersionedItem rows with a code of at least c survive; rows of any other type are
        // dropped too.
        if (minVersionCode > 0) {
            for (int i = 0; i < items.size(); ++i) {
                if (items.get(i) instanceof VersionedItem) {
                    if (((VersionedItem) items.get(i)).getVersionCode() >= minVersionCode) {
                        itemList2.add((ChangelogEntry) items.get(i));
                    }
                }
            }
        } else {
            itemList2.addAll(items);
        }

        ArrayList releaseGroups;
        if (selectedFilter != null) {
            // Walks backwards so that removing index i2 never shifts an item that has not been
            // visited yet.
            int i2 = itemList2.size() - 1;
            while (i2 >= 0) {
                ChangelogEntry g = (ChangelogEntry) itemList2.get(i2);
                ChangelogFilter changelogFilter = (ChangelogFilter) selectedFilter;
                int type = g.getViewType();
                String filter = g instanceof VersionedItem ? ((VersionedItem) g).getFilter() : null;
                // If the filter's t flag is set, a type-1 row without a filter string uses its
                // detail text. Such rows must be ChangelogItem instances.
                if (filter == null && changelogFilter.t && type == 1) {
                    filter = ((ChangelogItem) g).detail.text;
                }
                if (filter == null) {
                    filter = "";
                }
                boolean matcher;
                if (filter.length() == 0 && changelogFilter.s) {
                    matcher = true;
                } else {
                    String filter2 = changelogFilter.e;
                    // For ordinal 0 the string must equal e exactly. 1 keeps strings that contain
                    // e, 2 keeps strings that do not, and any other ordinal removes the row.
                    // Example: bugfix with e = bug is kept under 1 and removed under 2.
                    int i = EnumUtils.ordinal(changelogFilter.c);
                    if (i == 0) {
                        matcher = filter2.equals(filter);
                    } else if (i == 1) {
                        matcher = filter.contains(filter2);
                    } else if (i == 2) {
                        matcher = true ^ filter.contains(filter2);
                    } else {
                        matcher = false;
                    }
                }
                if (!matcher) {
                    itemList2.remove(i2);
                }
                --i2;
            }
        }

        if (groupByRelease) {
            releaseGroups = new ArrayList();
            ArrayList groupItems = null;
            // Pairs each header with the rows after it. The list must start with a VersionGroup,
            // because each row joins the list opened by the latest header.
            for (int i3 = 0; i3 < itemList2.size(); ++i3) {
                if (itemList2.get(i3) instanceof VersionGroup) {
                    VersionGroup g2 = (VersionGroup) itemList2.get(i3);
                    groupItems = new ArrayList();
                    releaseGroups.add(new Pair(g2, groupItems));
                } else {
                    groupItems.add((ChangelogEntry) itemList2.get(i3));
                }
            }

            itemList2 = new ArrayList();
            mainLoop:
            for (int i = 0; i < releaseGroups.size(); ++i) {
                VersionGroup group = (VersionGroup) ((Pair) releaseGroups.get(i)).first;
                ArrayList rows = (ArrayList) ((Pair) releaseGroups.get(i)).second;

                itemList2.add(group);
                // When y is set, a release with no important ChangelogItem keeps all its rows in
                // order and gets no MoreItem.
                if (hideUnreleased) {
                    boolean found = false;
                    for (int j = 0; j < rows.size(); ++j) {
                        Object entry = rows.get(j);
                        if ((entry instanceof ChangelogItem) && ((ChangelogItem) entry).important) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        itemList2.addAll(rows);
                        continue mainLoop;
                    }
                }

                // Otherwise the rows are added after passing through A_2.m with true.
                itemList2.addAll(A_2.m(rows, true));

                ArrayList moreItems;
                int size = rows.size();
                boolean foundRelease = false;
                for (int i4 = 0; i4 < size; ++i4) {
                    Object entry = rows.get(i4);
                    if ((entry instanceof ChangelogItem) && !((ChangelogItem) entry).important) {
                        foundRelease = true;
                        break;
                    }
                }
                // A MoreItem wrapping A_2.m with false is added only when at least one
                // ChangelogItem is not important.
                if (foundRelease) {
                    moreItems = A_2.m(rows, false);
                    itemList2.add(new MoreItem(moreItems));
                }
            }
        }

        // Drops any header that is directly followed by another header, meaning one that filtering
        // left empty. The scan starts at the second-to-last item so that i6 + 1 stays in range;
        // a trailing header is checked separately afterwards.
        int i6 = itemList2.size() - 2;
        while (i6 >= 0) {
            if (itemList2.get(i6) instanceof VersionGroup) {
                if (itemList2.get(i6 + 1) instanceof VersionGroup) {
                    itemList2.remove(i6);
                }
            }
            --i6;
        }
        // Example: the list [G1, G2, e, G3] loses G1 in the loop above, becoming [G2, e, G3], and
        // this check then removes G3.
        if (!itemList2.isEmpty() && itemList2.get(itemList2.size() - 1) instanceof VersionGroup) {
            itemList2.remove(itemList2.size() - 1);
        }

        return itemList2;
    }

    /**
     * Attaches a new adapter, backed by this builder and an empty list, with a vertical
     * LinearLayoutManager.
     */
    public final changelogui.ChangelogAdapter c(RecyclerView recyclerView) {
        Context context = recyclerView.getContext();
        ArrayList itemList = new ArrayList();
        changelogui.ChangelogAdapter adapter = new changelogui.ChangelogAdapter(context, this, itemList);
        recyclerView.getContext();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        return adapter;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * The write order must match createFromParcel exactly. A presence byte comes before s, and a
     * canonical class name comes before each of s, t and u. t and u must be non-null Parcelables,
     * and D and E are not written.
     */
    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.c);
        parcel.writeByte((byte) (this.e ? 1 : 0));
        parcel.writeByte((byte) (this.s != null ? 1 : 0));
        if (this.s != null) {
            parcel.writeString(this.s.getClass().getCanonicalName());
            parcel.writeParcelable(this.s, 0);
        }
        parcel.writeByte((byte) 0);
        parcel.writeString(this.t.getClass().getCanonicalName());
        parcel.writeParcelable(this.t, 0);
        parcel.writeString(this.u.getClass().getCanonicalName());
        parcel.writeParcelable(this.u, 0);
        parcel.writeInt(this.F);
        parcel.writeByte((byte) (this.G ? 1 : 0));
        parcel.writeByte((byte) (this.v ? 1 : 0));
        parcel.writeByte((byte) (this.w ? 1 : 0));
        parcel.writeByte((byte) (this.x ? 1 : 0));
        parcel.writeByte((byte) (this.y ? 1 : 0));
        parcel.writeString(this.z);
        parcel.writeString(this.A_3);
        parcel.writeString(this.B);
        parcel.writeString(this.C);
    }

    /**
     * Ignores its argument and leaves every field at the Java default: c and F are 0, the flags
     * are false, and s, t and u are null. writeToParcel fails on such a builder until t and u are
     * set.
     */
    public ChangelogBuilder(int i) {
    }
}
