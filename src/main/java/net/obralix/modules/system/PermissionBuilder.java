/*
 * Fluent builder that collects the settings for one runtime permission request and turns them into
 * a PermissionUtils. Each setter stores one value and returns the same builder, so calls can be
 * chained in any order before buildPermission. Fields that are never set keep Java defaults: null
 * strings and array, request code zero, and both flags false.
 */
package net.obralix.modules.system;

public class PermissionBuilder {

    private String mTitle;
    private String mMsgTop;
    private String mMsgBottom;
    private boolean mShowRationale;
    private String[] mPermissions;
    private int mRequestCode;
    private boolean mShowImage;

    /**
     * Passes the values as they stand at the time of the call, so further setters followed by
     * another call yield a separate object with the updated values.
     */
    public PermissionUtils buildPermission() {
        return new PermissionUtils(mPermissions, mRequestCode, mTitle, mMsgTop, mMsgBottom,
                mShowRationale,mShowImage);
    }

    public PermissionBuilder permissions(String[] pPermissions) {
        this.mPermissions = pPermissions;
        return this;
    }
    public PermissionBuilder requestCode(int pRequestCode) {
        this.mRequestCode = pRequestCode;
        return this;
    }
    public PermissionBuilder title(String pTitle) {
        this.mTitle = pTitle;
        return this;
    }
    public PermissionBuilder msgTop(String pMsgTop) {
        this.mMsgTop = pMsgTop;
        return this;
    }
    public PermissionBuilder msgBottom(String pMsgBottom) {
        this.mMsgBottom = pMsgBottom;
        return this;
    }
    public PermissionBuilder showRationale(boolean pShowRationale) {
        this.mShowRationale = pShowRationale;
        return this;
    }

    public PermissionBuilder showImage(boolean pShowImage) {
        this.mShowImage = pShowImage;
        return this;
    }
}
