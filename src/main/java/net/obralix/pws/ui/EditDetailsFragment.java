package net.obralix.pws.ui;

/**
 * Page 1005, opened from a non-compliant row of the compliance page with the issue in the
 * ComplianceDetailsFragment.DETAILS_ID extra: the issue and its fix.
 */
public class EditDetailsFragment extends ComplianceDetailsFragment {
}
