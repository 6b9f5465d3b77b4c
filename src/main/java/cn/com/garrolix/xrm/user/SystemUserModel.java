package cn.com.garrolix.xrm.user;

import com.activeandroid.Model;
import com.activeandroid.annotation.Table;

/**
 * Placeholder so that UserManager.clearLocalSystemUsers compiles on the settings branch: the login
 * branch's SystemUserModel (columns, load and save) replaces it.
 */
@Table(name = "SystemUsers")
public class SystemUserModel extends Model {
}
