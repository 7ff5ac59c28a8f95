package com.zalvoto.zqfaeandroid.component.permission;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's runtime permission helper, on top of Android's permission API.
 *
 * <pre>
 * AndPermission.with(activity)
 *     .permission(Manifest.permission.CAMERA)
 *     .rationale(rationale)
 *     .onGranted { permissions -> ... }
 *     .onDenied { permissions -> ... }
 *     .start()
 * </pre>
 *
 * Below API 23 every permission counts as granted.
 */
public final class AndPermission {

    private AndPermission() {
    }

    /** Starts building a permission request for the activity. */
    public static Request with(FragmentActivity activity) {
        return new Request(activity);
    }

    /** True when every given permission is granted. */
    public static boolean hasPermission(Context context, String... permissions) {
        return hasPermission(context, Arrays.asList(permissions));
    }

    /** True when every given permission is granted. */
    public static boolean hasPermission(Context context, List<String> permissions) {
        return deniedOf(context, permissions).isEmpty();
    }

    /** Opens the app's page in the system settings, where the user can grant permissions. */
    public static Setting permissionSetting(Activity activity) {
        return new Setting(activity);
    }

    private static List<String> deniedOf(Context context, List<String> permissions) {
        List<String> denied = new ArrayList<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return denied;
        }
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    /** A permission request; it is sent by start(). */
    public static final class Request {

        private final FragmentActivity activity;
        private final Set<String> permissions = new LinkedHashSet<>();
        private Rationale rationale;
        private Action granted;
        private Action denied;

        private Request(FragmentActivity activity) {
            this.activity = activity;
        }

        public Request permission(String... permissions) {
            this.permissions.addAll(Arrays.asList(permissions));
            return this;
        }

        public Request permission(String[]... groups) {
            for (String[] group : groups) {
                this.permissions.addAll(Arrays.asList(group));
            }
            return this;
        }

        /** Shown before the system prompt for permissions that need an explanation. */
        public Request rationale(Rationale rationale) {
            this.rationale = rationale;
            return this;
        }

        /** Called with all requested permissions once they are all granted. */
        public Request onGranted(Action granted) {
            this.granted = granted;
            return this;
        }

        /** Called with the permissions that are not granted. */
        public Request onDenied(Action denied) {
            this.denied = denied;
            return this;
        }

        public void start() {
            final List<String> all = new ArrayList<>(permissions);
            final List<String> notGranted = deniedOf(activity, all);
            if (notGranted.isEmpty()) {
                dispatch(all);
                return;
            }

            List<String> needRationale = new ArrayList<>();
            for (String permission : notGranted) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    needRationale.add(permission);
                }
            }

            if (rationale != null && !needRationale.isEmpty()) {
                rationale.showRationale(activity, Collections.unmodifiableList(needRationale), new RequestExecutor() {
                    private boolean used;

                    @Override
                    public void execute() {
                        if (used) return;
                        used = true;
                        request(all, notGranted);
                    }

                    @Override
                    public void cancel() {
                        if (used) return;
                        used = true;
                        dispatch(all);
                    }
                });
            } else {
                request(all, notGranted);
            }
        }

        private void request(List<String> all, List<String> toAsk) {
            if (activity.isFinishing()) {
                return;
            }
            PermissionFragment fragment = new PermissionFragment();
            fragment.request = this;
            fragment.all = all;
            fragment.toAsk = toAsk.toArray(new String[0]);
            FragmentManager manager = activity.getSupportFragmentManager();
            try {
                manager.beginTransaction().add(fragment, PermissionFragment.TAG).commitNowAllowingStateLoss();
            } catch (IllegalStateException busy) {
                // The manager is in the middle of its own transactions; add the helper afterwards.
                manager.beginTransaction().add(fragment, PermissionFragment.TAG).commitAllowingStateLoss();
            }
        }

        /** Reports the current state of all permissions to onGranted or onDenied. */
        private void dispatch(List<String> all) {
            List<String> notGranted = deniedOf(activity, all);
            if (notGranted.isEmpty()) {
                if (granted != null) granted.onAction(all);
            } else {
                if (denied != null) denied.onAction(notGranted);
            }
        }
    }

    /**
     * An invisible helper fragment that asks for the permissions, waits for the answer, reports it
     * and removes itself.
     */
    public static final class PermissionFragment extends Fragment {

        static final String TAG = "com.zalvoto.zqfaeandroid.component.permission.PermissionFragment";
        private static final int REQUEST_CODE = 0x5A1;

        private Request request;
        private List<String> all;
        private String[] toAsk;

        public PermissionFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Kept across configuration changes, so the answer still reaches the callbacks.
            setRetainInstance(true);
            if (request == null) {
                // Recreated by the system without a pending request.
                removeSelf();
                return;
            }
            requestPermissions(toAsk, REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE) {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
            }
            Request pending = request;
            List<String> requested = all;
            request = null;
            removeSelf();
            if (pending != null) {
                pending.dispatch(requested);
            }
        }

        private void removeSelf() {
            FragmentManager manager = getFragmentManager();
            if (manager != null) {
                manager.beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }
    }

    /** Opens the app's details page in the system settings. */
    public static final class Setting {

        private final Activity activity;

        private Setting(Activity activity) {
            this.activity = activity;
        }

        /** Starts the settings page for a result; the answer arrives in onActivityResult with requestCode. */
        public void execute(int requestCode) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null));
            try {
                activity.startActivityForResult(intent, requestCode);
            } catch (ActivityNotFoundException e) {
                activity.startActivityForResult(new Intent(Settings.ACTION_SETTINGS), requestCode);
            }
        }
    }
}
