/*
 * Checks runtime permissions through ContextCompat against the application context and reports
 * whether any one of a given set is denied.
 */
package app.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class PermissionChecker {
	private final Context context;

	public PermissionChecker(Context context){
		// Keeping the application context means the checker holds no reference to an activity
		// passed in.
		this.context = context.getApplicationContext();
	}

	/**
	 * 判断是否缺少权限
	 * @param permissions 权限
	 * @return true为至少缺少一项权限
	 */
	public boolean isAnyPermissionMissing(String... permissions) {
		boolean missPermission = false;
		// Stops at the first denied permission. With no arguments the loop never runs, and the
		// result is false.
		for (String permission : permissions) {
			if (isPermissionDenied(permission)) {
				missPermission = true;
				break;
			}
		}
		return missPermission;
	}

	/**
	 * 权限是否被拒绝
	 * @return true为未授予该权限
	 */
	private boolean isPermissionDenied(String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED;
	}

}
