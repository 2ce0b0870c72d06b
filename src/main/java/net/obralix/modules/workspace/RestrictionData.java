/*
 * Mutable holder for one restriction's name and detail text; it is filled through setters and read
 * by RestrictionsListAdapter when it binds a row.
 */
package net.obralix.modules.workspace;

public class RestrictionData {

    public RestrictionData(){ }

    private String mRestrictionDetail;
    private String mRestrictionName;

    public String getmRestrictionDetail() {
        return mRestrictionDetail;
    }

    public String getmRestrictionName() {
        return mRestrictionName;
    }

    public void setmRestrictionDetail(String that)
    {
        mRestrictionDetail = that;
    }

    public void setmRestrictionName(String that)
    {
        mRestrictionName = that;
    }

}
