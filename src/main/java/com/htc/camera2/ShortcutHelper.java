/*
 * Keeps the camera's launcher shortcuts in line with the capture modes the device supports, using
 * the platform ShortcutManager, which exists from API 25 (N_MR1). A single shared instance builds
 * ShortcutInfo objects from ShortcutMode ids. Each one launches the camera entry activity with the
 * chosen capture mode passed as an extra. updateShortcutsIfNeeded replaces the dynamic set only
 * when it differs from a freshly built one, then rebuilds pinned shortcuts and updates their
 * enabled state. updateShortcutsForLocaleChanged rebuilds every mutable dynamic and pinned
 * shortcut so their labels are read again from resources. Both run on an AsyncTask while holding a
 * lock on the ShortcutManager, and an IllegalStateException from the manager's shortcut queries
 * and updates is logged and skipped.
 */
package com.htc.camera2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.AsyncTask;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ShortcutHelper
{
    private static final String TAG = "ShortcutHelper";

    /**
     * Ids that are built and published as dynamic shortcuts. Each must match a ShortcutMode id. An
     * id that the manifest already declares is skipped rather than published twice.
     */
    private static final String[] FIXED_SHORTCUT_IDS = new String[] {
        "shortcut_raw"
    };

    /**
     * Explicit target of every launch intent built by getLaunchIntent.
     */
    private static final ComponentName CAMERA_COMPONENT_NAME = new ComponentName(
        "com.htc.camera2", "com.htc.camera2.CameraEntry");

    /**
     * Lazily created singleton. It keeps the Context from the first getInstance call, and contexts
     * passed on later calls are ignored.
     */
    private static ShortcutHelper sHelper = null;

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized ShortcutHelper getInstance(Context context)
    {
        if (sHelper == null)
        {
            sHelper = new ShortcutHelper(context);
        }

        return sHelper;
    }

    private final Context mContext;
    private final ShortcutManager mShortcutManager;
    /**
     * Ids of manifest shortcuts, filled once on first need. They count against the per-activity
     * limit and are left out of the fixed dynamic list.
     */
    private List<String> mStaticShortcutsIds;

    private ShortcutHelper(Context context)
    {
        mContext = context;
        // Below API 25 the manager stays null, and every update path checks for null and does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
        {
            mShortcutManager = mContext.getSystemService(ShortcutManager.class);
        }
        else
        {
            mShortcutManager = null;
            LOG.V(TAG, "Shortcut is not supported for SDK " + Build.VERSION.SDK_INT);
        }
    }

    public void updateShortcutsIfNeeded()
    {
        // The work runs on a background AsyncTask, so the caller returns at once and the result is
        // not reported back.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params)
            {
                if (mShortcutManager != null)
                {
                    // Locking on the shared manager serializes this task with the locale task.
                    // Their reads and writes of dynamic and pinned shortcuts cannot interleave,
                    // and the lazy fill of mStaticShortcutsIds runs once.
                    synchronized (mShortcutManager)
                    {
                        List<ShortcutInfo>  shortcuts = setupShortcutInfoList();
                        List<ShortcutInfo>  dynamicShortcuts = getDynamicShortcuts();
                        // setDynamicShortcuts is called only when equivalentShortcuts reports a
                        // difference, which avoids a write that the platform may rate-limit.
                        if (!equivalentShortcuts(dynamicShortcuts, shortcuts))
                        {
                            synchronizeDynamicShortcuts(shortcuts);
                        }

                        List<ShortcutInfo>  pinnedShortcuts = getPinnedShortcuts();
                        // Pinned shortcuts stay on the launcher apart from the dynamic set, so
                        // they are rebuilt and their enabled state checked on their own.
                        if (!pinnedShortcuts.isEmpty())
                        {
                            synchronizePinnedShortcuts(pinnedShortcuts);
                        }
                    }
                }

                return null;
            }
        }.execute();
    }

    public void updateShortcutsForLocaleChanged()
    {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params)
            {
                if (mShortcutManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
                {
                    synchronized (mShortcutManager)
                    {
                        // Each mutable shortcut is rebuilt from its id, so labels are read again
                        // from resources in the current locale. An id that no longer maps to a
                        // legal mode drops out of the update.
                        List<ShortcutInfo>  allShortcuts = reconfigureShortcuts(getAllShortcuts());
                        updateShortcuts(allShortcuts);
                    }
                }

                return null;
            }
        }.execute();
    }

    /**
     * Returns the fixed list, which is never null. The variant list is appended only when it is
     * non-null and non-empty, so with no variants the result is just the fixed list.
     */
    private List<ShortcutInfo> setupShortcutInfoList()
    {
        List<ShortcutInfo> fixedShortcutInfoList = getFixedShortcutInfoList();
        List<ShortcutInfo> variantShortcutInfoList = getVariantShortcutInfoList();
        if (fixedShortcutInfoList != null &&
            variantShortcutInfoList != null &&
            !variantShortcutInfoList.isEmpty())
        {
            fixedShortcutInfoList.addAll(variantShortcutInfoList);
        }

        return fixedShortcutInfoList;
    }

    /**
     * Returns an empty list rather than null when nothing qualifies. An id is added only if it is
     * not in the manifest, is supported, and buildShortcutInfo returns non-null.
     */
    private List<ShortcutInfo> getFixedShortcutInfoList()
    {
        List<ShortcutInfo> fixedShortcutList = new ArrayList<>();

        if (FIXED_SHORTCUT_IDS == null || FIXED_SHORTCUT_IDS.length == 0)
        {
            LOG.E(TAG, "Undefined fixed shortcuts!");
        }
        else
        {
            // The manifest ids must be loaded before the contains check below, which would
            // otherwise run on a null list.
            if (mStaticShortcutsIds == null)
            {
                createStaticShortcutsIds();
            }

            for (String id : FIXED_SHORTCUT_IDS)
            {
                if (mStaticShortcutsIds.contains(id))
                {
                    LOG.E(TAG, "Fixed mode " + id + " is already published in manifest.");
                }
                else if (ShortcutMode.isModeSupported(id))
                {
                    ShortcutInfo shortcutInfo = buildShortcutInfo(new ShortcutMode(id));
                    if (shortcutInfo != null)
                    {
                        fixedShortcutList.add(shortcutInfo);
                    }
                }
                else
                {
                    LOG.E(TAG, "Fixed mode " + id + " is not supported now.");
                }
            }
        }

        return fixedShortcutList;
    }

    // No variant shortcuts are published.
    private List<ShortcutInfo> getVariantShortcutInfoList()
    {
        return null;
    }

    /**
     * If the manifest query fails or returns nothing, the list is left empty. Because it is then
     * non-null, it is not queried again for this instance.
     */
    private void createStaticShortcutsIds()
    {
        if (mStaticShortcutsIds == null)
        {
            mStaticShortcutsIds = new ArrayList<>();
            List<ShortcutInfo> staticShortcut = getStaticShortcutInfoList();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && staticShortcut != null && !staticShortcut.isEmpty())
            {
                for (ShortcutInfo shortcutInfo : staticShortcut)
                {
                    mStaticShortcutsIds.add(shortcutInfo.getId());
                }
            }
        }
    }

    /**
     * Falls back to an empty list when below API 25, when there is no manager, or when the manager
     * throws IllegalStateException. Callers can always iterate the result.
     */
    private List<ShortcutInfo> getStaticShortcutInfoList()
    {
        List<ShortcutInfo>  staticShortcutList = new ArrayList<>();

        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && mShortcutManager !=  null)
            {
                staticShortcutList = mShortcutManager.getManifestShortcuts();
            }
        }
        catch (IllegalStateException e)
        {
            LOG.E(TAG, "User is locked", e);
        }

        return staticShortcutList;
    }

    /**
     * Same fallback as the manifest query: an empty list instead of null or a thrown exception.
     */
    private List<ShortcutInfo> getDynamicShortcuts()
    {
        List<ShortcutInfo>  dynamicShortcuts = new ArrayList<>();

        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && mShortcutManager != null)
            {
                dynamicShortcuts = mShortcutManager.getDynamicShortcuts();
            }
        }
        catch (IllegalStateException e)
        {
            LOG.E(TAG, "User is locked", e);
        }

        return dynamicShortcuts;
    }

    /**
     * Same empty-list fallback, so the isEmpty check in updateShortcutsIfNeeded is safe to call.
     */
    private List<ShortcutInfo> getPinnedShortcuts()
    {
        List<ShortcutInfo>  pinnedShortcuts = new ArrayList<>();

        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && mShortcutManager != null)
            {
                pinnedShortcuts = mShortcutManager.getPinnedShortcuts();
            }
        }
        catch (IllegalStateException e)
        {
            LOG.E(TAG, "User is locked", e);
        }

        return pinnedShortcuts;
    }

    /**
     * Collects mutable shortcuts, dynamic ones first and then pinned ones. A pinned shortcut whose
     * id was already taken from the dynamic set is skipped, so each id appears once. Immutable
     * (manifest) shortcuts are left out because the platform refuses to update them.
     */
    private List<ShortcutInfo> getAllShortcuts()
    {
        List<ShortcutInfo>  all = new ArrayList<>();
        HashSet<String>     hash = new HashSet<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && mShortcutManager != null)
        {
            for (ShortcutInfo info : getDynamicShortcuts())
            {
                if (!info.isImmutable())
                {
                    all.add(info);
                    hash.add(info.getId());
                }
            }
            for (ShortcutInfo info : getPinnedShortcuts())
            {
                if (!info.isImmutable())
                {
                    if (!hash.contains(info.getId()))
                    {
                        all.add(info);
                        hash.add(info.getId());
                    }
                }
            }
        }

        return all;
    }

    /**
     * Both null counts as equal. Otherwise a null list counts as size 0, the sizes must match, and
     * first must contain every element of second by ShortcutInfo.equals. For example, sizes 2 and
     * 3 return false without comparing any elements.
     */
    private boolean equivalentShortcuts(List<ShortcutInfo> first, List<ShortcutInfo> second)
    {
        boolean result;

        if (first == null && second == null)
        {
            result = true;
        }
        else if ((first == null ? 0 : first.size()) ==
                 (second == null ? 0 : second.size()))
        {
            result = first.containsAll(second);
        }
        else
        {
            result = false;
        }

        return result;
    }

    private void synchronizeDynamicShortcuts(List<ShortcutInfo> shortcutInfoList)
    {
        if (shortcutInfoList != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && mShortcutManager != null)
        {
            try
            {
                if (mStaticShortcutsIds == null)
                {
                    createStaticShortcutsIds();
                }

                // Manifest shortcuts use up part of the per-activity limit. If the limit is 5 and
                // one manifest shortcut exists, at most 4 dynamic ones fit. A list of 5 is then
                // logged and nothing is set, so the previous dynamic set stays.
                int maxDynamicShortcutsCount = mShortcutManager.getMaxShortcutCountPerActivity() -
                                               mStaticShortcutsIds.size();
                if (shortcutInfoList.size() <= maxDynamicShortcutsCount)
                {
                    // A false return means the call was rate-limited and the existing dynamic
                    // shortcuts are unchanged.
                    if (!mShortcutManager.setDynamicShortcuts(shortcutInfoList))
                    {
                        LOG.E(TAG, "rate-limiting is active " + mShortcutManager.isRateLimitingActive());
                    }
                }
                else
                {
                    LOG.E(TAG, "Max count is exceed " + shortcutInfoList.size());
                }
            }
            catch (IllegalStateException e)
            {
                LOG.E(TAG, "User is locked", e);
            }
        }
    }

    /**
     * The enabled check uses the original pinned infos, because their isEnabled values reflect the
     * launcher state before the rebuild.
     */
    private void synchronizePinnedShortcuts(List<ShortcutInfo>  shortcutInfoList)
    {
        if (shortcutInfoList != null && !shortcutInfoList.isEmpty())
        {
            updateShortcuts(reconfigureShortcuts(shortcutInfoList));
            checkPinnedShortcutsAbilities(shortcutInfoList);
        }
    }

    /**
     * Returns the input unchanged when it is null, empty, or below API 25. Otherwise it returns a
     * new list of rebuilt mutable infos, dropping immutable ones and any whose id no longer
     * builds.
     */
    private List<ShortcutInfo> reconfigureShortcuts(List<ShortcutInfo> shortcutInfoList)
    {
        List<ShortcutInfo> result = shortcutInfoList;

        if (shortcutInfoList != null && !shortcutInfoList.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
        {
            result = new ArrayList<>();
            for (ShortcutInfo info: shortcutInfoList)
            {
                if (!info.isImmutable())
                {
                    if ((info = rebuildShortcutInfo(info)) != null)
                    {
                        result.add(info);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Only shortcuts whose current enabled flag differs from isModeSupported are collected. For
     * example, a pinned "shortcut_raw" that is enabled on a device where raw is no longer
     * supported goes into the disable list. Each list is sent in one call, and only if it is
     * non-empty.
     */
    private void checkPinnedShortcutsAbilities(List<ShortcutInfo>  shortcutInfoList)
    {
        if (shortcutInfoList != null && !shortcutInfoList.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
        {
            List<String> enableList = new ArrayList<>();
            List<String> disableList = new ArrayList<>();

            boolean mode;

            for (ShortcutInfo info : shortcutInfoList)
            {
                if (!info.isImmutable())
                {
                    // The support result is stored in mode inside the condition so that the branch
                    // below can reuse it.
                    if (info.isEnabled() != (mode = ShortcutMode.isModeSupported(info.getId())))
                    {
                        if (mode)
                        {
                            enableList.add(info.getId());
                        }
                        else
                        {
                            disableList.add(info.getId());
                        }
                    }
                }
            }
            if (!enableList.isEmpty())
            {
                enableShortcuts(enableList);
            }
            if (!disableList.isEmpty())
            {
                disableShortcuts(disableList);
            }
        }
    }

    /**
     * updateShortcuts changes only shortcuts whose ids already exist. A false return means the
     * call was rate-limited.
     */
    private void updateShortcuts(List<ShortcutInfo> shortcutInfoList)
    {
        if (shortcutInfoList != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && mShortcutManager != null)
        {
            if (shortcutInfoList != null)
            {
                try
                {
                    if (!mShortcutManager.updateShortcuts(shortcutInfoList))
                    {
                        LOG.E(TAG, "rate-limiting is active " + mShortcutManager.isRateLimitingActive());
                    }
                }
                catch (IllegalStateException e)
                {
                    LOG.E(TAG, "User is locked", e);
                }
            }
        }
    }

    /**
     * Skips null or empty lists, so the manager is never called with no ids.
     */
    private void enableShortcuts(List<String> idList)
    {
        if (idList != null && !idList.isEmpty())
        {
            try
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && mShortcutManager != null)
                {
                    mShortcutManager.enableShortcuts(idList);
                }
            }
            catch (IllegalStateException e)
            {
                LOG.E(TAG, "User is locked", e);
            }
        }
    }

    /**
     * Mirrors enableShortcuts: skips empty input and logs IllegalStateException.
     */
    private void disableShortcuts(List<String> idList)
    {
        if (idList != null && !idList.isEmpty())
        {
            try
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && mShortcutManager != null)
                {
                    mShortcutManager.disableShortcuts(idList);
                }
            }
            catch (IllegalStateException e)
            {
                LOG.E(TAG, "User is locked", e);
            }
        }
    }

    /**
     * Returns null when the mode is null or illegal, when there is no manager, when below API 25,
     * or when no launch intent can be built. The short label falls back to the long label when its
     * resource is 0. A disabled message is set only for a nonzero resource.
     */
    private ShortcutInfo buildShortcutInfo(ShortcutMode mode)
    {
        ShortcutInfo.Builder builder;
        ShortcutInfo         shortcutInfo = null;
        Intent               intent;
        String               longLabel = null;

        if (mode != null && !mode.isIllegal() && mShortcutManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
        {
            builder = new ShortcutInfo.Builder(mContext, mode.getId());
            // The long label is kept in a variable so the short-label fallback below can reuse it.
            builder.setLongLabel(longLabel = mContext.getString(mode.getLongLabel()));
            if (mode.getShortLabel() != 0)
            {
                builder.setShortLabel(mContext.getString(mode.getShortLabel()));
            }
            else
            {
                builder.setShortLabel(longLabel);
            }

            builder.setIcon(Icon.createWithResource(mContext, mode.getIcon()));
            if ((intent = getLaunchIntent(mode)) != null)
            {
                builder.setIntent(intent);
                if (mode.getDisabledMessage() != 0)
                {
                    builder.setDisabledMessage(mContext.getString(mode.getDisabledMessage()));
                }
                shortcutInfo = builder.build();
            }
        }

        return shortcutInfo;
    }

    /**
     * Rebuilds from the id alone, and the old info's other fields are not carried over. An unknown
     * id gives an illegal mode, so the result is null.
     */
    private ShortcutInfo rebuildShortcutInfo(ShortcutInfo shortcutInfo)
    {
        ShortcutInfo result = null;
        if (shortcutInfo != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
        {
            ShortcutMode  mode = new ShortcutMode(shortcutInfo.getId());

            if (mode != null && !mode.isIllegal())
            {
                result = buildShortcutInfo(mode);
            }
        }

        return result;
    }

    /**
     * The intent explicitly targets the camera entry activity. The "initial-capture-mode" extra
     * carries the mode name, such as "Raw Photo Mode" for "shortcut_raw". The flags start the
     * activity in a new task or reset an existing one.
     */
    private Intent getLaunchIntent(ShortcutMode mode)
    {
        Intent intent = null;
        if (mode != null && !mode.isIllegal())
        {
            intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.putExtra("initial-capture-mode", mode.getName());
            intent.setComponent(CAMERA_COMPONENT_NAME);
        }

        return intent;
    }

}
